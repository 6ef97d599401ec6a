/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step records its PlaylistStatus both in a volatile field
 * and in SharedPreferences, so the static isX helpers can check progress from any context without
 * a service instance. A loaded or expanded playlist becomes the static currentPlaylist; EXPAND and
 * SAVE work on that playlist and report an error when it is null. CANCEL is acted on in
 * onStartCommand on the main thread, which raises flags on the running loader or expander and
 * stops the service; onHandleIntent checks those flags once its work returns.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist management+loading
public class Audio500602_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is built from this prefix; getActionPrefix hands it out with
     * a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app938495.Audio500602.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPAND  = "com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the preferences file; PREFS_STATUS is the only key written, and it holds the enum
     * constant's name.
     */
    private static final String PREFS = "com.mivorio.dev455392.app938495.Audio500602.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.LoadTask loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; broadcasts take EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance: a later EXPAND or SAVE intent works on whatever
     * the last LOAD, EXPAND or setCurrentPlaylist stored.
     */
    private static Playlist currentPlaylist;

    public Audio500602_PlaylistManager()
    {
        super("Audio500602_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted; an intent without this extra instead defaults to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio500602_PlaylistManager.ACTION_LOAD, null, context, Audio500602_PlaylistManager.class);
        intent.putExtra(Audio500602_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio500602_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * read leaves the status at LOADING, and a failed one ends as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.LoadTask();

        if (loader != null)
        {
            try
            {
                // The time is taken before reading, and the file's timestamp is compared against
                // it. With a one-day maxAge, a timestamp two hours old is FRESH. A timestamp in
                // the future gives a negative age, which counts as STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even from another
     * component. A missing key gives UNKNOWN; valueOf throws IllegalArgumentException for a name
     * that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A save succeeds only when the playlist is non-null, the filename is non-empty and the write
     * raises no IOException; each of these returns early after SAVED. Any other path ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The same task type that reads files is built around the playlist here to write it.
            loader = new Playlist.LoadTask(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
                return;
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both copies; commit() is synchronous, so a getStatus call right after this one sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra(Audio500602_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
     * this, as each caller here does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra(Audio500602_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
            resultIntent.putExtra(Audio500602_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(Audio500602_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These static helpers go through the persisted status rather than the field, because they may
     * run in any context without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it has to be set here before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running task is marked CANCELLED unless a save is in progress, which lets
        // an interrupted write carry on rather than being flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.LoadTask.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day is treated as STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation through the flag or either task takes priority over the load
                    // result, and the outcome is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist on this broadcast gets the new playlist.
                                Audio500602_PlaylistManager.setCurrentPlaylist(playlist);

                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                        else
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status (STALE, NOT_FOUND or ERROR_LOADING) so receivers
                            // can tell why loading failed.
                            resultIntent.putExtra(Audio500602_PlaylistManager.EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND builds a new playlist from the current one's id, title and metadata plus
                // four parallel string arrays named by resource ids in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;

                int filesResId = 0,
                        titlesResId = 0,
                        descriptionsResId = 0,
                        trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpand = false;
                Playlist newPlaylist = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save; otherwise the boolean extra
                    // decides.
                    saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                    // A cancel that arrived before the build starts ends here without building
                    // anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The builder takes the id and title; the other metadata is copied
                            // over just below, before the tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.coverUrl = playlist.coverUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel made through expander.cancel() while the build was running.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }
                }

                // newPlaylist stays null when there was no current playlist or no Resources, and
                // that is reported as ERROR_EXPANDING.
                if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Becomes current, so a later SAVE stores the expanded version.
                        Audio500602_PlaylistManager.setCurrentPlaylist(newPlaylist);

                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // savePlaylist sets its own SAVING then SAVED or ERROR_SAVING status,
                    // replacing EXPANDED in preferences.
                    if (saveAfterExpand)
                        savePlaylist(newPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid; a null current
                // playlist or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread before super queues the intent, so a cancel takes
                // effect at once instead of waiting behind the work it is meant to stop.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.LoadTask.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, so it also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
