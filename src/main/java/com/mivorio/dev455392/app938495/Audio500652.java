/*
 * Builds and fills the track info dialog and the loading dialog before it, using static helpers
 * that take the activity, so Audio500602 and the callbacks of the Audio500654 subclass can share
 * them. A callback writes the trackInfo fields, scrolls to the top, sets showingTrackInfo,
 * refreshes the views and shows dialog 2. The view is inflated only in onCreateDialog, so on the
 * first show onPrepareDialog does the refresh. onTrackInfoLoaded posts to the main looper, so
 * stream status results may arrive on any thread.
 */
package com.mivorio.dev455392.app938495;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Only the track-info part of this screen: the fields and helpers its callbacks
 * (Audio500652StreamStatusCallback, TrackTagsCallback, PlainTrackInfo and TrackInfoFailed) use,
 * and the dialogs 2 (track info) and 3 (getting track info) they show and remove.
 */
public class Audio500652 extends MivorioActivity {
    /**
     * Dialog ids used by this class, its subclass and their callbacks; onCreateDialog switches on
     * them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Main-looper handler; onTrackInfoLoaded posts through it so that dialogs change on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until dialog 2 is first created; the refresh and scroll helpers return early while it
     * is null.
     */
    private View trackInfoView;

    // Stream URL whose status page failed in a way that will repeat; written by the fetch's thread
    volatile String lastBadStreamUrl;
    /**
     * Values shown in the dialog's sections. Null or empty hides a section, and an empty title
     * shows the no-title text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before dialog 2 is shown until OK or cancel; it gates the refresh in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Replaces the progress dialog with the stream's track info; StreamStatus.none() shows the
     * item's title and description only.
     */
    static void onTrackInfoLoaded(final Audio500652 activity, final AudioItem item, final StreamStatus result) {
        // Posted rather than run inline, so the caller returns at once and the dialog work runs on
        // the main thread.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                dismissLoadingState(activity);
                activity.trackInfoTitle = item.title;
                activity.trackInfoShoutcast = "";
                // A null result, and the result of none() compared by reference, both leave the
                // shoutcast text empty.
                if (result != null && result != StreamStatus.none()) {
                    String eol = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // Item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune";
                        // an empty song title leaves the item title as it is.
                        activity.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                    }
                    // Five lines built from the status: online or offline, current and unique
                    // listeners, peak, maximum and bitrate.
                    activity.trackInfoShoutcast = activity.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                            + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                            + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                            + activity.getString(R.string.metadata_bitrate, result.bitrate);
                }
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.description;
                // Scrolls any existing view to the top before it is refilled.
                resetTrackInfoState(activity);
                // Set before the refresh and showDialog so that onPrepareDialog refills the view
                // when showDialog creates it for the first time.
                activity.showingTrackInfo = true;
                refreshTrackInfoViews(activity);
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // This screen keeps no fetch of its own, so nothing stays pending once dialog 3 is gone.
    static void dismissLoadingState(Audio500652 activity) {
    }

    // A new track info starts scrolled to the top.
    static void resetTrackInfoState(Audio500652 activity) {
        // Dialog 2 keeps its view between shows, so without this a new item would open at the old
        // scroll position.
        if (activity.trackInfoView != null) {
            View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    // Puts the track info fields into the dialog's views; a section with no text is hidden.
    static void refreshTrackInfoViews(Audio500652 activity) {
        View view = activity.trackInfoView;
        // Before dialog 2 is created there is nothing to fill; onPrepareDialog calls this again
        // later.
        if (view == null) {
            return;
        }
        TextView titleView = view.findViewById(R.id.title_text);
        if (titleView != null) {
            String title = activity.trackInfoTitle;
            titleView.setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
        }
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
    }

    // Shows a heading, its line and its text, or hides all three when there is no text
    static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // For example, "Rock" shows the heading, line and text, while null or "" sets all three to
        // GONE.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        View heading = view.findViewById(headingId);
        // Each view is looked up and skipped if it is missing, so a layout without a heading or
        // line still works.
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = view.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = view.findViewById(textId);
        if (textView != null) {
            // The text is set even when the section is hidden, so a GONE section does not keep
            // text from an earlier item.
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent and kept in trackInfoView for the static helpers.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // refilling until a callback sets it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because no amount of progress is known during the fetch.
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This covers the first show, where the refresh before showDialog found no view yet.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            refreshTrackInfoViews(this);
        }
    }
}
