/*
 * Builds and fills the track info dialog for this screen and the loading dialog shown before it.
 * Callbacks set the info fields, call updateTrackInfoViews and then showDialog. The dialog view is
 * inflated only in onCreateDialog, so the first fill finds no view, and onPrepareDialog fills it
 * instead while showTrackInfo is true. The year section of the shared layout holds the genre here,
 * and its heading is relabelled when the dialog is created. pendingTrackInfoDialog posts its work
 * to the main looper, so stream status results may arrive on any thread.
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
 * (Audio500602StreamStatusCallback, TrackTagsCallback, PlainTrackInfo and TrackInfoFailed) use,
 * and the dialogs 2 (track info) and 3 (getting track info) they show and remove.
 * This screen shows the genre of a file where its siblings show the year.
 */
public class Audio500602 extends MivorioActivity {
    /**
     * Ids that this screen's callback classes pass to showDialog and removeDialog; onCreateDialog
     * switches on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Bound to the main looper, so posted work touches dialogs and views on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until dialog 2 is first created; the fill and scroll helpers do nothing while it is
     * null.
     */
    private View trackInfoView;

    // Stream URL whose status page failed in a way that will repeat; written by the fetch's thread
    volatile String lastBadStreamUrl;
    /**
     * Values the dialog shows. Null or empty hides the matching section, and an empty title shows
     * the no-title text instead.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True from just before dialog 2 is shown until OK or cancel; onPrepareDialog refills the
     * views only while it is set.
     */
    boolean showTrackInfo;

    /**
     * Replaces the progress dialog with the stream's track info; StreamStatus.none() shows the
     * item's title and description only.
     */
    void pendingTrackInfoDialog(final AudioItem item, final StreamStatus result) {
        // Runs later on the main thread, so the caller returns before any dialog changes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                hideTrackInfoState();
                infoTitle = item.title;
                infoComment = "";
                // A null result, and the result of none() compared by reference, both skip the
                // status text and leave the comment empty.
                if (result != null && result != StreamStatus.none()) {
                    String eol = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // For item title "Radio" and song "Tune", the title becomes "Radio", a
                        // blank line, then "Tune"; an empty song title leaves the item title
                        // alone.
                        infoTitle = item.title + eol + eol + result.getSongTitle();
                    }
                    // Five lines formatted from the status fields: online or offline, current and
                    // unique listeners, peak, maximum and bitrate.
                    infoComment = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // A stream status carries no tags, so artist, album and genre are blanked and
                // their sections are hidden.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoDescription = item.description;
                updateTrackInfoViews();
                // Set before showDialog so that onPrepareDialog, which runs on every show, refills
                // the views; on the first show the view is created only inside showDialog.
                showTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // This screen keeps no fetch of its own, so nothing stays pending once dialog 3 is gone.
    void hideTrackInfoState() {
    }

    // Puts the track info fields into the dialog's views; a section with no text is hidden.
    void updateTrackInfoViews() {
        // Before the dialog exists there is nothing to fill; onPrepareDialog calls this again once
        // the view is inflated.
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        }
        Audio500652.showSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        Audio500652.showSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        Audio500652.showSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
        Audio500652.showSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        Audio500652.showSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }

    // A new track info starts scrolled to the top.
    void prepareTrackInfoDialog() {
        // Dialog 2 keeps its view between shows, so without scrolling back to 0,0 a new item would
        // open at the old scroll position.
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated each time the dialog is created and kept in trackInfoView for the
                // helpers.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // refilling until a callback sets it again.
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                // Indeterminate, because no amount of progress is known during the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This covers the first show, where the fill before showDialog found no view yet.
        if (id == DIALOG_TRACK_INFO && showTrackInfo) {
            updateTrackInfoViews();
        }
    }
}
