package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Each status is persisted so other components can poll getStatus, and results go out as local
 * broadcasts.
 */
public class Audio500652_PlaylistManager extends IntentService
{
    /**
     * Static so activities and the service share one playlist. Only a successful load or expansion
     * replaces it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand cancels from the main thread while onHandleIntent uses these
     * on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.LoadTask loader;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio500652_PlaylistManager()
    {
        super("Audio500652_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.mivorio.dev455392.app938495.Audio500652.PlaylistManager.action.LOAD", null, paramContext, Audio500652_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. Only a returned playlist reaches AudioService.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        Playlist localPlaylist = null;
        loader = new Playlist.LoadTask();
        Playlist.LoadTask localLoader = loader;
        if (localLoader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, paramString);
                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    // Age of the stored copy. A time of 1,000,000 with a timestamp of 400,000
                    // gives 600,000 ms, which is stale under a max age of 500,000.
                    long l2 = l1 - loader.timestamp;
                    // With a positive max age, a playlist older than it or dated in the future is stale
                    if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return localPlaylist;
                    }
                    localPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return localPlaylist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                localPlaylist = null;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                localPlaylist = null;
            }
        }
        return localPlaylist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none was ever stored. The stored name
     * must match a PlaylistStatus constant, because valueOf rejects any other name.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev455392.app938495.Audio500652.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast.". Extra keys use a
     * different prefix that lacks Audio500652.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev455392.app938495.Audio500652.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING, the same as an I/O
     * failure.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.LoadTask(paramPlaylist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(paramString);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    /**
     * Keeps the field and the stored copy in step. The field feeds broadcast extras, and the
     * stored copy feeds getStatus.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        status = paramPlaylistStatus;
        saveStatus("STATUS", paramPlaylistStatus);
    }

    private void broadcastPlaylistSaved(String paramString)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev455392.app938495.Audio500652.PlaylistManager", 0);
        SharedPreferences.Editor localEditor;
        if ((localSharedPreferences != null) && ((localEditor = localSharedPreferences.edit()) != null))
        {
            localEditor.putString(paramString, paramPlaylistStatus.name());
            // commit writes synchronously, so a getStatus call made right after setStatus sees the
            // new value.
            localEditor.commit();
        }
    }

    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The status is read at send time, so callers must set it before calling.
        localIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS", status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not marked cancelled during SAVING, so destroying the service does not
        // flag a save in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.LoadTask.LoadState.CANCELLED;
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent != null)
        {
            String str1 = paramIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(str1))
            {
                setStatus(PlaylistStatus.LOADING);
                String str5 = paramIntent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                // The 24-hour default of 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always passes 0.
                long l = paramIntent.getLongExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((str5 != null) && (!"".equals(str5)))
                {
                    Playlist localPlaylist2 = loadPlaylist(str5, l);
                    // Cancellation is checked after the load returns. A playlist read before a
                    // cancel is dropped, and currentPlaylist stays as it was.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(str5, null);
                        return;
                    }
                    if (localPlaylist2 != null)
                    {
                        Playlist localPlaylist1 = localPlaylist2;
                        if (localPlaylist1 != null)
                        {
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            localIntent2.addCategory("android.intent.category.DEFAULT");
                            // Set before sending because local broadcasts arrive later on the main
                            // thread, and receivers may call getCurrentPlaylist.
                            currentPlaylist = localPlaylist1;
                            localIntent2.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", str5);
                            localIntent2.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                            broadcastManager.sendBroadcast(localIntent2);
                        }
                    }
                    else
                    {
                        Intent localIntent1 = new Intent();
                        localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent1.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why the load ended: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent1.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS", status.name());
                        localIntent1.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", str5);
                        broadcastManager.sendBroadcast(localIntent1);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str5, null);
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(str1))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load or expansion left. With
                // none, the error broadcast carries no playlist id.
                Playlist localPlaylist3 = currentPlaylist;
                if (localPlaylist3 != null)
                {
                    String str3 = localPlaylist3.id;
                    // The sender must supply all four array ids, because the default 0 is not a
                    // valid resource and getStringArray would throw.
                    int i = paramIntent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = paramIntent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = paramIntent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int m = paramIntent.getIntExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str4 = paramIntent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                    boolean bool = false;
                    // A null filename still reads the save flag, and savePlaylist then reports
                    // ERROR_SAVING; only an empty string skips the flag.
                    if (!"".equals(str4))
                        bool = paramIntent.getBooleanExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist localPlaylist4;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist3.id);
                        return;
                    }
                    else
                    {
                        localPlaylist4 = null;
                        if (localPlaylist3 != null)
                        {
                            Resources localResources = getResources();
                            if (localResources != null)
                            {
                                expander = new Playlist.PlaylistBuilder(localPlaylist3.id, localPlaylist3.title);
                                if (expander != null)
                                {
                                    String[] arrayOfString1 = localResources.getStringArray(i);
                                    String[] arrayOfString2 = localResources.getStringArray(j);
                                    String[] arrayOfString3 = localResources.getStringArray(k);
                                    String[] arrayOfString4 = localResources.getStringArray(m);
                                    Playlist.PlaylistBuilder localPlaylistExpander = expander;
                                    // The expander is built with only an id and a name, so the
                                    // remaining metadata is copied over before expanding.
                                    localPlaylistExpander.description = localPlaylist3.description;
                                    localPlaylistExpander.coverUrl = localPlaylist3.coverUrl;
                                    localPlaylistExpander.author = localPlaylist3.author;
                                    localPlaylistExpander.category = localPlaylist3.category;
                                    localPlaylist4 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                                }
                            }
                        }
                    }
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str3);
                        return;
                    }
                    if (localPlaylist4 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localPlaylist4);
                        if (localPlaylist4 != null)
                        {
                            Intent localIntent7 = new Intent();
                            localIntent7.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent7.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = localPlaylist4;
                            localIntent7.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
                            broadcastManager.sendBroadcast(localIntent7);
                        }
                        // Saving follows the EXPANDED broadcast, so the status then moves to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (bool)
                            savePlaylist(localPlaylist4, str4);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str3);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(str1))
            {
                setStatus(PlaylistStatus.SAVING);
                Playlist localPlaylist5 = currentPlaylist;
                String str2 = paramIntent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME");
                savePlaylist(localPlaylist5, str2);
            }
            else
            {
                (getActionPrefix() + "action.CANCEL").equals(str1);
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
        // intent is still being handled. The queued CANCEL then does nothing in onHandleIntent,
        // and this instance never clears the cancelled flag.
        if (paramIntent != null)
        {
            String str = paramIntent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(str))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.LoadTask.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
