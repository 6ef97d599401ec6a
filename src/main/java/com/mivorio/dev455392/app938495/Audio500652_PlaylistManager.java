/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through a persisted status and local broadcasts. onHandleIntent handles LOAD, EXPAND and
 * SAVE intents one at a time on the IntentService worker thread. onStartCommand handles CANCEL on
 * the main thread, so it takes effect while a request is still running. Each step records its
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read the latest status without a service instance. The static currentPlaylist passes data
 * between requests: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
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

public class Audio500652_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by setCurrentPlaylist and getCurrentPlaylist; a successful LOAD
     * or EXPAND replaces it before its broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the task for whichever load or save ran last, since savePlaylist reuses this field;
     * cancellation marks it through its state.
     */
    private volatile Playlist.LoadTask loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a CANCEL intent; nothing resets it for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcasts read it, while outside callers read the
     * persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio500652_PlaylistManager()
    {
        super("Audio500652_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose action equals getActionPrefix() plus action.LOAD. A max age of 0
     * turns off the staleness check in loadPlaylist, so the stored playlist is used however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500652.PlaylistManager.action.LOAD", null, context, Audio500652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. On
     * cancellation it returns null and leaves the status at LOADING, so onHandleIntent can detect
     * the cancel and set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.LoadTask();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // request. Example: with a max age of 86,400,000 ms and a file stamped two days
                // earlier, age is 172,800,000, which is over the limit, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    long age = now - loader.timestamp;
                    // With a positive max age, a playlist older than it or dated in the future is stale
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation or sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and gives UNKNOWN when nothing has been stored yet;
     * the stored string must be a PlaylistStatus name for valueOf to parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev455392.app938495.Audio500652.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast string in this class is built from this prefix, so intents sent
     * to the service must use it too.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev455392.app938495.Audio500652.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end with ERROR_SAVING and
     * an ERROR broadcast; only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Loading uses the same loader field, so onDestroy checks for the SAVING status to
            // leave this task uncancelled.
            loader = new Playlist.LoadTask(playlist);
            if (loader == null)
                return;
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
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev455392.app938495.Audio500652.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((preferences != null) && ((editor = preferences.edit()) != null))
        {
            editor.putString(key, newStatus.name());
            // commit writes synchronously, so the new status is stored before the caller goes on
            // to broadcast; a receiver that calls getStatus then sees it.
            editor.commit();
        }
    }

    /**
     * The extra carries the current status, so setStatus must be called first for the broadcast to
     * report the right cause; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any context without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it reaches only receivers registered in
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running task is marked CANCELLED unless the status is SAVING, so a save
        // that shares the loader field is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.LoadTask.LoadState.CANCELLED;
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent always puts 0, which
                // turns the check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals takes priority over the load result, even
                    // when a playlist was read.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Set before sending, so receivers that call getCurrentPlaylist see
                            // the loaded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why the load ended: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist; without one it ends with
                // ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so saving may still be requested, and
                    // savePlaylist then reports ERROR_SAVING; only an empty filename rules out the
                    // save.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        expanded = null;
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null)
                                {
                                    // Each resource gives one array per track field, and all four
                                    // are passed to addTracks together; a missing ID extra stays
                                    // 0.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The builder is created with the current playlist's id and
                                    // title and copies its other metadata before the tracks are
                                    // added.
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.description = playlist.description;
                                    builder.coverUrl = playlist.coverUrl;
                                    builder.author = playlist.author;
                                    builder.category = playlist.category;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building, so a CANCEL that arrives during the build discards
                    // the result.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and the saved or error broadcast afterwards.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else
            {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a request that is
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // The flags are set first so the worker sees the cancellation at its next check;
                // stopSelf then ends the service, and the intent is still passed on to the
                // superclass, which queues it.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.LoadTask.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
