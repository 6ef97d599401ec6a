/*
 * Runs playlist work on a background worker thread: a LOAD intent reads a playlist file and checks
 * its age, an EXPAND intent adds tracks from string-array resources to the current playlist, and a
 * SAVE intent writes a playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can read progress from any
 * context. Results go out as local broadcasts whose actions share one prefix. The playlist last
 * loaded or expanded sits in a static field that is shared by all instances and callers. A CANCEL
 * intent is seen first in onStartCommand on the main thread; it sets flags on the running loader
 * and expander, and the worker checks them after each step.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service to asynchronously load, expand and save playlists.
 */
public class Audio500659_PlaylistManager extends IntentService {
    /**
     * Shared across instances; load and expand replace it with their result before broadcasting,
     * so receivers that call getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds either the current load task or the current save task, because savePlaylist reuses
     * this field.
     */
    private volatile Playlist.LoadTask playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * The in-memory copy of the status, which sendErrorBroadcast and onDestroy read; setStatus
     * keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Used for sending local intent broadcasts
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Audio500659_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio500659_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus stored, so it works from any context without a running
     * service; with no stored value it returns UNKNOWN, and the stored string must be a
     * PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                "com.mivorio.dev455392.app938495.Audio500659.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String stringStatus = pref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringStatus);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid queuing a load while a load or an expansion is already recorded as in
     * progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both the intent actions and the broadcast actions are this prefix plus a suffix; for
     * example, prefix plus "action.LOAD" equals the action string that createLoadIntent builds.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can assume it is set.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.LoadTask.LoadState.CANCELLED;
        }
        // Cancel expanding
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //----- Loading playlist
            if (getActionPrefix().concat("action.LOAD").equals(action)) {
                // Stored before the filename is validated, so isLoadingOrExpanding reports true
                // from this point on.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age defaults to one day (86,400,000 ms); a value of 0
                // or less turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check if cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Send loaded broadcast
                        final Intent resultIntent = playlist != null ?
                                new Intent() :
                                null;
                        if (resultIntent != null) {
                            resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set inside loadPlaylist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Broadcast the result
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        return;
                    } else {
                        // Send not-loaded broadcast
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status may be NOT_FOUND, STALE or ERROR_LOADING.
                        resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
                        // Broadcast the result
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
            //----- Expanding playlist
            else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // Expansion needs an earlier load or expansion to have set currentPlaylist; the
                // error broadcast carries no filename and no id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = playlist != null ? playlist.id : null;
                // All four resource ids are required; the default 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                final int fileListRes = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleListRes = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionListRes = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typeListRes = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String outputFile = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off here; a null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                        && !"".equals(outputFile);


                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before the builder was created is caught here, because
                // there is no expander yet to check.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] fileList = res.getStringArray(fileListRes);
                            String[] titleList = res.getStringArray(titleListRes);
                            String[] descriptionList = res.getStringArray(descriptionListRes);
                            String[] typeList = res.getStringArray(typeListRes);
                            // Populate initial lists with any existing data
                            playlistExpander.description = playlist.description;
                            playlistExpander.coverUrl = playlist.coverUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;

                            expandedPlaylist = playlistExpander.addTracks(
                                    fileList, titleList, descriptionList, typeList)
                                    .build();
                        }
                    }
                }

                // Check if cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is: status EXPANDED, then AudioService is notified, then
                    // currentPlaylist is replaced and the broadcast sent, and only after that the
                    // optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);


                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Send expanded broadcast
                    final Intent resultIntent = expandedPlaylist != null ?
                            new Intent() :
                            null;
                    if (resultIntent != null) {
                        resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        // Broadcast the result
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }

                    // Save after expanding completed
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, outputFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            }
            //----- Saving playlist
            else if (getActionPrefix().concat("action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the time this intent is handled; if it
                // is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String outputFile = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, outputFile);
            }
            //----- Canceling playlist operation
            else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Every path that does not reach the early return, whether the playlist is null, the filename
     * is null or empty, or the save throws an IOException, ends with ERROR_SAVING and an error
     * broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, String outputFile) {
        if (playlist != null && outputFile != null && !"".equals(outputFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any finished load task in playlistLoader, so a later CANCEL or onDestroy
            // acts on this save task instead.
            playlistLoader = new Playlist.LoadTask(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio500659_PlaylistManager.this, outputFile);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(outputFile);
                    return;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(outputFile, null);
    }


    private void sendPlaylistSavedBroadcast(final String outputFile) {
        // Send saved broadcast
        final Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", outputFile);
        // Broadcast the result
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh enough; in every
     * other case it returns null and leaves the reason in status. For example, with
     * createLoadIntent's maximum age of 0 the age is never compared, so any successful load gives
     * FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.LoadTask();
        if (playlistLoader != null) {
            try {
                // Taken before load(), so the age is measured against the start of the load.
                // Example: with a max age of 86,400,000 ms and timestamp 90,000,000 ms
                // earlier, the playlist is STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio500659_PlaylistManager.this, filename);
                // A cancelled or failed load returns null; a failed one ends as ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // A cancelled load leaves the status at LOADING; the caller sets
                    // CANCELLED_LOADING.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistLoader.timestamp;
                    // A negative age, meaning timestamp is after now, counts as stale unless
                    // the age check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = playlistLoader.toPlaylist(Audio500659_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent publishes the playlist to
                        // currentPlaylist and sends the broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file is reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Callers must call this before sendErrorBroadcast or the not-loaded broadcast, since both
     * read the status field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(
                "com.mivorio.dev455392.app938495.Audio500659.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are optional and are added only when not null; the status
     * extra always carries the current status name.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        // Send error broadcast
        final Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix().concat("broadcast.ERROR"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast the result
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The action string equals the prefix plus "action.LOAD". A maximum age of 0 turns the
     * staleness check off, so a file that loads without error is always accepted.
     */
    static Intent createLoadIntent(Context context, String filenameOrUrl) {
        Intent loadIntent = new Intent("com.mivorio.dev455392.app938495.Audio500659.PlaylistManager.action.LOAD",
                null, context, Audio500659_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filenameOrUrl);
        loadIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, ahead of the queued
            // work, so the flags reach a load or expansion that is already running on the worker.
            if (getActionPrefix().concat("action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.LoadTask.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After stopSelf, onDestroy also cancels any pending or running expander, and any
                // loader unless the status is SAVING.
                stopSelf();
            }
        }
        // Calling super still queues the intent, so onHandleIntent also receives CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
