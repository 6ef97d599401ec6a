/*
 * Runs one playlist screen: a RecyclerView of tracks, a bar of playback controls, a track-info
 * dialog and per-track context and options menus. The track list comes from one of two places.
 * Either it is built at once from resource arrays, or the Audio500659_PlaylistManager service
 * loads or expands it and announces the result through a local broadcast handled by
 * PlaylistManagerReceiver. Playback and caching live in AudioService and AudioCacheService, which
 * onStart binds and onStop unbinds. Their connection callbacks reconcile the shared playlist field
 * with the service's list and start CacheSyncTask. AudioServiceReceiver then keeps the seek bar,
 * times, title and buttons in step with broadcast state changes. Setting a ringtone runs in order
 * through write-settings access, the storage permission and then SetRingtoneService.
 */
package com.mivorio.dev455392.app938495;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev455392.app938495.AudioService.PlaybackState;
import com.mivorio.dev455392.app938495.Playlist.RepeatMode;
import com.mivorio.dev455392.app938495.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own track-click and
 * context-menu listener for the adapter rows. Every user action therefore arrives here and is
 * turned into service calls or intents.
 */
public class Audio500659 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; only isParentReachable consults it, asking whether
     * the "material" theme is supported.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a repeated onStart never registers a second copy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * At most one sync run exists at a time. startCacheSync replaces this only when it is null or
     * FINISHED, and onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so that onPrepareDialog,
     * updateTrackInfoViews and onSaveInstanceState can reach the text views and the scroll view
     * inside the dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it, and onPrepareDialog applies it through a posted scrollTo; it is
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's content. fillTrackInfo or the fetch callbacks
     * fill them, and they are saved in and restored from the instance state so the dialog survives
     * recreation unchanged.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;    //Shoutcast information (online/offline, listeners, etc.)
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Case 6 of the context menu sets it before showing the
     * progress dialog, and onPrepareDialog reads it. It is saved as "GettingTrackInfo", so a
     * recreated activity starts the fetch again, and it is cleared once a result or failure is
     * handled.
     */
    AudioItem pendingTrackItem;
    /**
     * The task currently fetching track info. Cancelling the progress dialog and onDestroy both
     * call cancel(true) on it and then drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the stream status fetch and shows its info
     * without status. Being volatile, a write from any thread is seen by the UI thread on its next
     * read.
     */
    volatile String lastBadStreamUrl;

    /**
     * Whether the options menu keeps the refresh item; it is true when the playlist can be
     * expanded. It is saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists. onCreateOptionsMenu replays the
     * request once refreshMenuItem is found, and the flag is saved as
     * "StartProgressWhenActionReady" so it survives recreation.
     */
    private boolean refreshPending;
    /**
     * True when the resource playlist can be expanded by the playlist manager. It decides between
     * loading through the manager and building the list directly, and it also gates saving in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once the playlist and the service are both ready. The service
     * connection and refreshPlaylistAdapter consume it, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, which sets it
     * back to false.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is, or should be, on screen. It is cleared by the dialog's OK and
     * cancel, and it is saved so the dialog's contents are filled again after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared against
     * the no_track string to decide whether a title should be replaced or blanked.
     */
    private String statusText;
    /**
     * WHITE acts as the marker for "no accent chosen": onCreate replaces it with
     * AccentResolver.defaultColor, and the share fallbacks pass it to AccentResolver.resolve.
     */
    int accentColor = Color.WHITE;
    /**
     * Background of the music controls; it is only set when the toolbar swatch reports a colour
     * other than WHITE.
     */
    private int toolbarColor;

    // Ringtone request waiting for a permission
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType this describes a ringtone request waiting for a permission.
     * -1 in both means no request. Types 1, 2 and 3 stand for ringtone, notification and alarm,
     * and the type is reused as the storage permission request code.
     */
    private int pendingRequestTrack = -1;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * serviceBound is set by onServiceConnected and serviceBindPending by the bindService calls.
     * onStart skips binding while either is set, and onStop unbinds when either is set, so a bind
     * still waiting for its callback is released too.
     */
    private boolean serviceBound;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;

    /**
     * Read from PlayerPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace the text on screen
     * instead of queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start with a fixed packed ARGB value until applyThemeColors sets them from the
     * toolbar theme or the swatch. foregroundColor tints the buttons and times, and secondaryColor
     * tints the shuffle and repeat indicators when they are off.
     */
    private int foregroundColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate the context menu entries for ringtone, notification, alarm and share, and
     * whether share is shown as an action bar item. onContextItemSelected checks the same flags
     * again before it acts.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick, alternating the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built while the activity is constructed, so it is tied to the main thread's looper.
     * Runnables posted by the track-info callbacks therefore touch dialogs and views on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;
    /**
     * A track to start that was requested by the launching intent's "AutoPlayTrack" extra; -1
     * means none. Whichever of the service connection or refreshPlaylistAdapter handles it first
     * resets it to -1, so the request runs at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Records the request first, so that the permission callbacks know which track and type to
     * apply. If the storage permission is missing it asks for it, first through a confirm dialog
     * when the system says a rationale should be shown. If the permission is already granted it
     * applies the sound at once and clears the request. Example: type 2 for track 5 with
     * permission granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;

        // Verify that the storage permission has been granted. If not, request it.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Explain the request first if the user has previously denied the permission.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only shown after an earlier denial. OK forwards to the system prompt, while Cancel,
            // any other button or dismissing the dialog drops the pending request.
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the ringtone type, which is how
                                        // onRequestPermissionsResult maps the answer back to
                                        // TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                                        ActivityCompat.requestPermissions(Audio500659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown at once with the same
                // type-as-request-code scheme.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
        } else {
            // Permission previously granted
            switch (ringtoneType) {
                // Maps the menu type to the RingtoneManager constant. Any other value sets nothing
                // but still clears the request below.
                case 1:
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been applied, so it is cleared. A later permission callback then has
            // nothing left over to act on.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by showWriteSettingsRationale.
     * When the access is now held, the pending request re-enters setSoundWithPermission, which may
     * next ask for storage; otherwise the request is dropped. The base class always sees the
     * result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Handle any pending requests
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type passed to requestPermissions. An empty grantResults
     * array, as reported for an interrupted request, counts as denied. Unknown codes go to the
     * base class. In every case the pending request is cleared afterwards, so one grant applies
     * exactly one sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the largest age
     * it may have in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; a NOT_LOADED answer triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.action.LOAD", null,
                Audio500659.this, Audio500659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", "Audio500659_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the info texts for a live stream. With no status, meaning null or the
     * StreamStatus.none() object, only the item title is kept and the status block is empty.
     * Otherwise the current song is appended after a blank line, for example "Radio" and "Tune"
     * give "Radio", an empty line, then "Tune". The status block has one line each for online
     * state, listeners, peak, maximum and bitrate. Artist, album and year are always blanked, and
     * the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus result) {
        if (result == null || result == StreamStatus.none()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // Any non-zero online value counts as online.
            sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(eol);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eol);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(eol);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for stream status results. The fetch state is cleared at once, and the dialog
     * swap is posted to the main-thread handler because the caller may be running on another
     * thread.
     */
    void pendingTrackInfoDialog(final AudioItem item, final StreamStatus result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info
                    removeDialog(DIALOG_TRACK_STATUS);
                    fillTrackInfo(item, result);
                    // New info always opens scrolled to the top; the saved offset only applies
                    // when the dialog is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStreamUrl(item.uri);
                }
            });
        }
    }

    // The fetch is over: forget its task and item so neither a cancel nor a saved state restarts it
    void hideTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // Puts the new track info into the dialog's views when the dialog was built before
    void updateTrackInfoViews() {
        // Pairs ids[i] with texts[i] by position, so both arrays must keep the same order. Unlike
        // onPrepareDialog, it only sets text and leaves section visibility as it was.
        if (trackInfoView != null) {
            int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
            String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            for (int i = 0; i < ids.length; i++) {
                TextView textView = trackInfoView.findViewById(ids[i]);
                if (textView != null) {
                    textView.setText(texts[i]);
                }
            }
        }
    }

    // A new track info dialog starts scrolled to the top
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button index. Dismissing
     * with back or an outside touch goes only to cancelListener, which is why callers pass both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On connect, the service is taken from the binder's serviceReference and the playback UI is
     * refreshed. The two playlists are then reconciled: if the service holds a non-empty list that
     * isSameAs ours, the activity adopts the service's instance so both share one object. If the
     * service holds none or an empty list, it gets ours, with start index 0 and autoplay off. A
     * notification-requested track wins over a pending autoplay. Last come the indicators and a
     * cache sync.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Resume blinking if paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.playlist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps its current index and playback state,
                    // instead of overwriting them with the activity's copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // When launched from notification, switch to new track if different
                if (autoPlayTrackIndex >= 0) {
                    // The track index from the launching intent is played once and cleared. It
                    // also cancels a pending autoplay so that track 0 does not start over it.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    // Also override possible pending autoplay
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Both service connections and refreshPlaylistAdapter call this, and it needs the
            // playlist plus both services, so only the call made after the last of them arrives
            // actually starts a run.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; the audioService reference keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" file and
     * mergeAndDelete is called with this activity's own cache file name. A sync then runs if the
     * playlist and the playback service are also present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio500659_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache handle belongs to the disconnected service, so it is dropped along with
            // the bound flag.
            cacheHandle = null;
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is ours, so the activity shows play while the service plays another list. The
     * views are looked up lazily and cached, and missing views are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean ours = isPlaying && isCurrentPlaylistPlaying();
        // When play is showing, hide pause
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ours) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // When play is hidden, show pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ours) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the current-time text, then re-posts
     * itself on the seek bar after 1000 ms for as long as the service reports playing. A pause or
     * stop ends the loop on the next tick. A position of -1 shows "0:00", and a null service ends
     * the loop at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Keep updating while playing
                if (audioService.isPlaying()) {
                    // This re-post is what keeps the display moving; refreshPlaybackUi starts the
                    // first tick.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the adapter the first time, with the activity as context, click listener and menu
     * listener, and only swaps the playlist on later calls. It then restores the saved scroll row
     * and starts a cache sync. After that it handles a pending start, preferring the notification
     * track over pendingAutoPlay. Playback only starts when the service is loading or is paused on
     * a different playlist, so running playback is never interrupted. The notification index is
     * consumed either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio500659);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.playlist());
                // Play the requested track if loading, or paused on another playlist
                if (audioService.isLoading() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.playlist());
                // Start playing automatically if loading, or paused on another playlist
                if (audioService.isLoading() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file. The list position uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev455392.app938495.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields the OFF name, so this returns null only if the preferences object is
     * null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Retrieve the mode name
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are fallbacks that apply
     * only when loadSavedRepeatMode returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Retrieve the mode name
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode: the saved preference first, then the playlist, the
     * service, and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL, or any other value, resets the shuffle icon and dims it with secondaryColor.
     * SHUFFLE keeps the current drawable and tints it with foregroundColor, so the two states
     * differ only in colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = foregroundColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it when turning shuffle on. The
     * service's list gets the same mode, and it is reshuffled only when there is no activity
     * playlist or Playlist.includes reports that it does not include ours. The mode is then
     * stored, the indicator updated, and a toast shown only for a non-empty message; the options
     * menu passes null.
     */
    private void setShuffleMode(ShuffleMode mode, String message ) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.playlist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.includes(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Store new shuffle mode in the shared preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called straight afterwards
                // already sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * foregroundColor. OFF, or any other value, shows the plain icon in secondaryColor. The SRC_IN
     * filter set last replaces any filter set inside the switch.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int color;

            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = foregroundColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = foregroundColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order is the service first, then the activity's playlist, then the indicator, then the
     * stored preference, so a later getRepeatMode reads the new value. The onClick cycle passes a
     * message to toast, while the options-menu items pass null for no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Store new repeat mode in the shared preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for any non-null url that differs from lastBadStreamUrl; while that field is null,
     * every non-null url counts as new. onPrepareDialog uses it to choose between starting a
     * stream status task and showing the info without status.
     */
    private boolean hasNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in refreshPending, which onCreateOptionsMenu replays and which is saved across
     * recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // Show it once the menu is created
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears refreshPending so the
     * request is not replayed later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. If the service is
     * playing our list, it enables seeking and copies duration, position, total time and, where
     * needed, the title. It starts the progress loop if the service is playing, installs the seek
     * listener and sets the buttons. Otherwise every display is reset to "no track", the blink
     * stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the view only when the view is not cached yet, no
                    // title has been recorded, or the shown title is the no_track placeholder. A
                    // custom status text set by a broadcast is therefore left in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service has none, shown as "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user act. The service is seeked only while it plays our list,
                // but the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seek(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The recycler is used without a null check; onCreate always assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A WHITE argument means "take the colour from the toolbar theme". If the theme attribute
     * resolves, its style colour becomes the foreground; if not, the previous foregroundColor
     * stays. Any other argument is used as the foreground directly. The secondary colour is
     * derived from the toolbar style and the foreground, or equals the foreground when no toolbar
     * theme resolves. Buttons and times then get the foreground, and the indicators the secondary
     * colour.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            int toolbarThemeRes = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                int foreground = ThemeAttributes.styleColor(ThemeAttributes.resolveThemeStyle(this, toolbarThemeRes));
                this.foregroundColor = foreground;
                accentColor = foreground;
            }
        } else {
            this.foregroundColor = accentColor;
        }
        // Default for the case where no toolbar theme resolves; the derived value below overrides
        // it otherwise.
        this.secondaryColor = this.foregroundColor;
        int toolbarThemeRes = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeAttributes.deriveColor(ThemeAttributes.resolveThemeStyle(this, toolbarThemeRes), this.foregroundColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dim here. updateShuffleIndicator and updateRepeatIndicator later
        // re-tint them to the foreground when their mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

    } // applyThemeColors

    /**
     * The base class reports toolbar swatch colours. A WHITE background is treated as "no swatch"
     * and leaves the controls' background alone. The foreground always goes to applyThemeColors,
     * where WHITE again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultForegroundColor) {
        if (defaultBackgroundColor != Color.WHITE) {
            toolbarColor = defaultBackgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultForegroundColor);
    }

    /**
     * From API 23 changing system sounds needs the special write-settings access, checked with
     * Settings.System.canWrite. Older releases have no such access, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not live, and, for the ringtone type only, the device has telephony. The first
     * failure shows a long toast and stops. Otherwise the item, the playlist folder and the type
     * go to SetRingtoneService, which does the actual work outside the activity.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.trackAt(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only the phone ringtone
        // needs a voice-capable device.
        if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent svcIntent = new Intent(this, SetRingtoneService.class);
        svcIntent.putExtra("com.mivorio.dev455392.app938495.SetRingtoneService.AUDIO_ITEM", item);
        svcIntent.putExtra("com.mivorio.dev455392.app938495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svcIntent.putExtra("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(svcIntent);
    }

    /**
     * Builds an empty playlist holding only its key, source, modes and class name, and places it
     * in the manager's static slot, because the intent carries only resource ids and options. The
     * EXPAND request names the track arrays and asks for the result to be saved. The refresh
     * spinner starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio500659_PlaylistManager.class);

        // Store playlist configuration in the static playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio500659/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // This local shadows the playlist field; the activity's list only changes when the
        // expanded result is broadcast.
        Playlist playlist = builder.build();
        Audio500659_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500659_track_files);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500659_track_titles);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500659_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500659_track_types);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", "Audio500659_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Returns the fixed text "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Hands the new playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.playlist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different playlist is playing, so the service keeps its own list
                        // untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service has index -1 but a current item whose uri is found at
                    // row 5 of the new list, so the new list's current index becomes 5. An index
                    // that still points at the playing track is kept as it is.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.trackAt(index), audioService.currentItem())) {
                        AudioItem currentItem = audioService.currentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The uri lookup finds the track when the reloaded item is not
                                // equal to the playing one but has the same uri.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the adapter draw the playing or paused row correctly
                // before any broadcast arrives.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with the playback service, on
     * a background thread, reading the activity's fields through activity. It returns true when a
     * row's cache state changed. onPostExecute then redraws the list unless the run was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio500659 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so toggling them mid-run takes effect on
                // the next sync.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.playlist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item. The state-matching block further down also requires
                    // isPlaylistPlaying, so it never touches this list's rows then.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.currentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.trackAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is on and its
                                // non-empty file name resolves to an existing file. Otherwise the
                                // pin is removed and a redraw is requested, so turning caching off
                                // unpins every entry.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists() == true) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists() == true) {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                // The state was read before the flag or status updates above, so
                                // these checks still see the state the entry had at the start of
                                // this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // With the queue enabled, a QUEUED entry starts downloading, but
                                // only for a playable, non-live item.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item == null || !item.isPlayable() || item.source.isLive()) {
                                        // Do nothing; invalid item
                                    } else {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop if this playlist is not playing or the entry is not the current item
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // Make the current item's cache state match the service state
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. continue skips the
                    // redraw flag for pinned entries whose file exists and for entries in any
                    // other state.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.trackAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists() == true) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        // Item is pinned and file exists; continue to next item
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists() == true) {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Item is not downloaded; continue to next item
                                    continue;
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateNeeded;
        }

        /**
         * Redraws only when the run finished uncancelled and changed something, and only if the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean)result;
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is done on cancel; cancel(true) from onStop also keeps onPostExecute from
         * running.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Starts a CacheSyncTask once the playlist and both services are there, unless one is running.
     */
    private void startCacheSync() {
        // A call made while a run is PENDING or RUNNING is dropped rather than queued, so a change
        // arriving mid-run is picked up only by a later call.
        if (playlist != null && audioService != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground dereferences it at once
            // on the worker thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved the default 0 keeps the
     * list at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, such as with an empty
     * list. The playlist's playback state name and current index go into the same file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the list position and playback position to the preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current-time text to zero; unlike the no-track reset in
     * refreshPlaybackUi it leaves the title and total time alone.
     */
    private void resetTimeDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service's playlist isSameAs ours, whatever the playback state; paused and
     * stopped also count. Every broadcast, seek and prev or next decision depends on this check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.playlist());
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. PHONE_TYPE_NONE, as on devices
     * without a voice radio, hides the ringtone entry and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        boolean result = true;

        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media and every other state are treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * onTrackContextMenu encodes the track row as the item id and the action as the group id. An
     * id of -1 goes to the base class. Handled groups return true even when their guard lets
     * nothing happen, and unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        switch (menuId) {
            case 1:    // Set as ringtone
                if (showRingtoneOption) {
                    // Write-settings access is checked before the storage permission, which
                    // setSoundWithPermission requests next.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        showWriteSettingsRationale(1, trackIndex);
                    }
                }
                break;
            case 2:    // Set as notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        showWriteSettingsRationale(2, trackIndex);
                    }
                }
                break;
            case 3:    // Set as alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        showWriteSettingsRationale(3, trackIndex);
                    }
                }
                break;
            case 4:    // Share
                if (showShareOption) {
                    Intent shareIntent = null;
                    String nowPlayingText = "";
                    if (playlist == null) {
                        Toast.makeText(Audio500659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.trackAt(trackIndex);
                        if (audioItem != null) {
                            nowPlayingText = buildNowPlayingText(audioItem);
                            // An item that yields no text is shared with the listening_to text
                            // built from the accent colour instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AccentResolver.resolve(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:    // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.trackAt(trackIndex);
                    if (audioItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // DIALOG_TRACK_STATUS reads pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_STATUS);
                    }
                }
                break;
            // Download and play: the cache service downloads the uri and then fires a PLAY
            // PendingIntent for AudioService. That intent carries the track index, playlist id,
            // manager prefix, title and a nested PendingIntent that reloads this playlist file. A
            // fresh request code from IdGenerator for each PendingIntent keeps two tracks from
            // sharing one, since PendingIntents that differ only in extras match the same entry.
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.trackAt(trackIndex);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String uri = audioItem.uri;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev455392.app938495.audio.action.PLAY", null,
                                this, AudioService.class);
                        PendingIntent downloadCallback;

                        // Put playlist ID in the callback
                        playIntent.putExtra("com.mivorio.dev455392.app938495.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio500659_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app938495.extra.TITLE", title);
                        }
                        Intent playlistLoadCallbackIntent = Audio500659_PlaylistManager.createLoadIntent(this, "Audio500659_playlist.json");
                        PendingIntent playlistCallbackIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadCallbackIntent, 0);
                        playIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYLIST_LOAD_INTENT", playlistCallbackIntent);
                        downloadCallback = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (downloadCallback != null) {
                            // Uses the bound cache service directly when present, and otherwise
                            // sends an equivalent DOWNLOAD intent with autoplay on and the
                            // callback attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, downloadCallback);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT", downloadCallback);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:   // Start download
                if (playlist != null) {
                    AudioItem audioItem = playlist.trackAt(trackIndex);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        // Same pattern without a callback: a direct call when bound, otherwise a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:   // Cancel download
                // Cancelling needs the bound cache service; without it the action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.trackAt(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:    // Play
            // Play and resume share one path, because playTrack both restarts a stopped track and
            // continues a paused one through the same PLAY intent.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause [in list]
                if (audioService != null && playlist != null) {
                    // Ignore action unless it's the current song in the current playlist
                    boolean isCurrentTrack = playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:    // Stop [in list]
                if (audioService != null && playlist != null) {
                    // Ignore action unless it's the current song in the current playlist
                    boolean isCurrentTrack = playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset: for the current track in the service the player seeks to 0 and the cache
            // entry's stored integer for the uri is set to 0. For any other track only the stored
            // integer is reset, which needs the cache service. The list is redrawn whenever either
            // was done.
            case 18:    // Reset [in list]
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    boolean isCurrentTrack = playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seek(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.uriAt(trackIndex), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.uriAt(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        // Force refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.trackAt(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    } // onContextItemSelected

    /**
     * The parent screen counts as reachable only when the shared theme checker supports the
     * "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isSupported(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The override has an empty body and does not call super, so leaving through the home button
     * does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio500659_activity_title);

        // The controls come from a ViewStub. NO_ID as inflated id lets the inflated root keep the
        // id from its own layout; if inflation returns null, the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == Color.WHITE) {
            accentColor = AccentResolver.defaultColor(this);
        }

        // Restore saved instance state
        boolean restoringTrackInfo = false;

        // Every key read here is written by onSaveInstanceState, so a key renamed in one place
        // must be renamed in the other.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as restoring the info dialog, which changes
            // the maximum playlist age passed below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A notification launch names the track to start; -1 means no request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (Audio500659_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes the expandable flags here; after recreation the
                // saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio500659_track_types,
                            R.array.Audio500659_track_files);
            }
            // Only start spinning the refresh button while expanding
            if (Audio500659_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // First check to see if the playlist is expandable based on the built-in playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio500659_track_types,
                    R.array.Audio500659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day normally, but 0 while the info dialog is showing or being restored.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);    // The result arrives in PlaylistManagerReceiver
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio500659/playlist_3";
                builder = builder.withResources(this,
                        R.array.Audio500659_track_files,
                        R.array.Audio500659_track_titles,
                        R.array.Audio500659_track_descriptions,
                        R.array.Audio500659_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Make sure we're using the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // WHITE applies the toolbar theme colours until onToolbarSwatchReady supplies real swatch
        // colours.
        applyThemeColors(Color.WHITE);
    }    // onCreate

    // Dialog constants
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. DIALOG_TRACK_STATUS is the progress dialog whose preparation starts a
     * fetch, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_STATUS = 3;

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView,
     * and both its OK button and cancelling clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it stops the running fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                             }
                        );
                dialog = builder.create();
                break;
            case DIALOG_TRACK_STATUS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Interrupt loading by another thread
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the worker thread, and removeDialog
                            // throws the progress dialog away so the next request builds and
                            // prepares a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_STATUS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored texts into the views,
     * hiding each section's heading, line and text when that text is empty, and restores the
     * scroll offset. For the progress dialog it starts the right fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;
                    TextView detailView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    detailView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is shown as a group of three views, with its text,
                    // only when non-empty; otherwise all three are hidden so no blank heading
                    // remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoArtist);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    detailView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoAlbum);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    detailView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoYear);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoShoutcast);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    detailView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoDescription);
                            detailView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; scrolling at once could be clamped to the old content height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_STATUS:
                // Start getting track info as soon as we show the dialog
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A new stream url gets a status task. A url equal to lastBadStreamUrl
                        // goes straight to the info dialog without status, skipping the network
                        // call.
                        if (hasNewStreamUrl(item.uri)) {
                            pendingTrackItem = item;
                            StreamStatusTask streamTask = new StreamStatusTask(new Audio500659StreamStatusCallback(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            pendingTrackInfoDialog(item, StreamStatus.none());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Non-live items read tags. Assets are opened through an
                        // AssetFileDescriptor and other uris are passed as strings, and both
                        // report to the same callback.
                        TrackInfoCallback delegate = new Audio500659TrackTagsCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(delegate);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // The playlist folder prefixes the asset path; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws an IOException when the asset cannot be opened,
                                // for example when it is stored compressed. The catch below then
                                // shows the plain info instead.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio500659PlainTrackInfo(this, item));
                                }
                                // The fetch never started, so its state is cleared and the method
                                // returns before the break.
                                return;
                            }
                        } else {
                            TrackInfoLoader loaderTask = new TrackInfoLoader(delegate);
                            trackInfoTask = loaderTask;
                            loaderTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the failure runnable is
                    // posted instead of starting any task.
                    if (handler != null) {
                        handler.post(new Audio500659TrackInfoFailed(this));
                    }
                }
                break;
        }    // switch (id)
    }    // onPrepareDialog

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Set the playlist, then pass the current track index
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app938495.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Another list, or no service, is playing: only our cursor moves and the rows are
                // redrawn, so playback elsewhere continues undisturbed.
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Reaching here means isCurrentPlaylistPlaying was true, so audioService is not
                // null.
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case R.id.next:
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                // Cycle example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back
                // to OFF, each with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }    // switch
    }    // onClick

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Records the request, then offers the system write-settings screen for this app's package
     * under request code 50. onActivityResult resumes the request when it returns. Cancel, any
     * other button or dismissing the dialog drops the request.
     */
    private void showWriteSettingsRationale(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app938495"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.trackAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isPlayable()) {
                // isThisPlaylist requires a service that holds our list and a row that
                // playlist.isAvailable accepts.
                boolean isThisPlaylist = audioService != null && playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(position);
                if (isThisPlaylist && playlist.getCurrentIndex() == position && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (isThisPlaylist && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null) {
                    // Reset appears whenever the service exists; onContextItemSelected decides
                    // what it resets.
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
                if (!item.source.isLive()) {
                    // Cache entries by the track's cache state; without the cache service only
                    // those with an intent fallback
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                    // A queued or downloading entry offers only cancelling; an unpinned entry in
                    // any other state offers both download choices.
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (!cacheItem.pinned) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (cacheItem.pinned || audioCacheService == null) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }    // onCreateOptionsMenu

    // Checks the items of the shuffle and repeat submenus that match the current modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the "off" item; any other mode checks the "on" item.
                MenuItem checkedItem = shuffleMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatOffItem, repeatSingleItem, repeatAllItem;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatSingleItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        if (repeatSingleItem != null) {
                            repeatSingleItem.setChecked(true);
                        }
                        break;
                    case ALL_TRACKS:
                        repeatAllItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        if (repeatAllItem != null) {
                            repeatAllItem.setChecked(true);
                        }
                        break;
                    // OFF, and any mode not listed above, checks the "off" item.
                    default:
                        repeatOffItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        if (repeatOffItem != null) {
                            repeatOffItem.setChecked(true);
                        }
                        break;
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's title and uri, for example listening_to("Song a.mp3").
            // It then tries the playlist's current item through buildNowPlayingText, and as a last
            // resort uses the text built from the accent colour.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.currentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.currentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AccentResolver.resolve(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }    // onOptionsItemSelected

    /**
     * Example: title "Song", artist "A" and album "B" give "Song (A, B)", and a uri is then
     * appended after a space. With no title the uri alone is used. Whatever results is wrapped in
     * listening_to, while an empty result returns "" so that callers can choose their own
     * fallback.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Only the fields that are present go inside the parentheses, separated by ", ";
                // without any of them the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio500659_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is running, which is what makes onCreate count it
        // as restoring.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PlayerPreferences.getPlayerType(this);

        // Bind the playback service if not already bound
        if (!serviceBound && !serviceBindPending) {
            // Set before bindService so a second onStart before the connection callback does not
            // bind twice.
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev455392.app938495.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service if not already bound
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local listeners for playback events
        if (audioServiceReceiver == null) {
            // These broadcasts come from the playback service through LocalBroadcastManager, so
            // only components in this process can deliver them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app938495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app938495.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app938495.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app938495.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app938495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // These broadcasts carry the outcomes of loadPlaylist, expandPlaylist and
            // savePlaylist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio500659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its callback is released too, matching onStart's check on both
        // flags.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onStart and refreshPlaybackUi look these views up again, since the cached ones may
        // belong to a view tree that has been rebuilt.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev455392.app938495.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED installs the new list with the stored modes,
     * syncs it to the service, saves it and refreshes the whole UI. NOT_LOADED falls back to
     * expanding. EXPANDED installs the list like LOADED, without saving or the playback refresh,
     * and stops the spinner. An ERROR with ERROR_EXPANDING status also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // with the old list. A service with no list also counts as matching.
                final boolean isSameAsService = (audioService != null && (audioService.playlist() == null ||
                        audioService.playlist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio500659_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The manager's object becomes the activity's playlist, with repeat and
                    // shuffle taken from the stored preferences rather than from the loaded list.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Only a service that was following the old list is switched to the new one; a
                    // service playing another list keeps it.
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resume blinking if paused
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is expanded from the resource arrays, and
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isSameAsService = (audioService != null && (audioService.playlist() == null ||
                        audioService.playlist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio500659_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local does not change the activity's statusText field. A status name that
                // is not a PlaylistStatus constant makes valueOf throw.
                String statusText = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    } // AudioCacheServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds our list. State changes update the
         * buttons, the blink and the times, then redraw the rows. Position updates move the seek
         * bar. Now-playing text and error messages replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Local text for the title; the field of the same name is reached as
            // Audio500659.this.statusText and changes only through setTrackTitle.
            String statusText = "";

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev455392.app938495.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);

                // A missing state extra or an unknown name makes valueOf throw.
                final PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Preparing already shows pause, as if playing, so the button does not
                        // flicker back to play before playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetTimeDisplay();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (Audio500659.this.statusText != null && !Audio500659.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking when paused
                        if (blinker != null) {
                            // Paused shows play and starts the blinking time; Preparing, Stopped
                            // and Playing all stop it.
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }    // switch(state)

                // Force view to redraw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app938495.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app938495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev455392.app938495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                statusText = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped a real text is
                // blanked unless the title already shows no_track, matching the Stopped case
                // above.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (Audio500659.this.statusText != null && !Audio500659.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev455392.app938495.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app938495.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                statusText = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Finds the view on first use and ignores the call if the layout lacks it; setTotalTime and
     * setTrackTitle follow the same pattern.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Records the text first, so the saved state and later comparisons see it even when the
        // view is missing.
        this.statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request, since the intent
     * carries only the file name. Completion is announced as PLAYLIST_SAVED, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.action.SAVE", null,
                Audio500659.this, Audio500659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", "Audio500659_playlist.json");
        Audio500659_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Moves the playlist cursor first. The adapter's item for the row then serves as the check
     * that the index is valid. With an item and a service, the service gets our list and a PLAY
     * intent for that index. The cached title view is dropped so refreshPlaybackUi takes the title
     * from the service. If the service is not bound yet, it binds and leaves the refresh to the
     * connection callback.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            // Force reset of playlist data
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app938495.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    } // playTrack

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }
}
