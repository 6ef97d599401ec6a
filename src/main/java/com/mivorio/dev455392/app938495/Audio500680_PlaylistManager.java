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

/**
 * An {@link IntentService} subclass for handling asynchronous load, expand and save operations on a playlist.
 */
public class Audio500680_PlaylistManager extends IntentService {

  /**
   * Static, so it is shared by every instance of the service and outlives onDestroy.
   */
  private static Playlist currentPlaylist;

  private volatile Playlist.LoadTask loadTask;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing ever clears this flag, so once CANCEL arrives every later LOAD or EXPAND handled by
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled; // Set when a CANCEL intent arrives.
                                      // Work already running may complete but no further action is taken.

  // Local broadcast manager, created in onCreate().
  private LocalBroadcastManager broadcastManager;

  // The prefix used for action and broadcast names.
  private static final String PREFIX = "com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.";

  // The name of the SharedPreferences file holding the status.
  private static final String PREFS_NAME = "com.mivorio.dev455392.app938495.Audio500680.PlaylistManager";

  // The prefix used for Intent extra names.
  private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app938495.PlaylistManager.";

  // Broadcast actions
  private static final String BROADCAST_PLAYLIST_EXPANDED =  PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  public Audio500680_PlaylistManager() {
    // This name is given to the worker thread.
    super("Audio500680_PlaylistManager");
  }

  /**
   * Static method to create a "LOAD" intent.
   *
   * @param context used to construct the intent.
   * @param filename the pathname of the saved playlist.
   * @return a "LOAD" intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio500680_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Default is to accept any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Attempt to load a playlist from internal storage.
   *
   * @return the loaded Playlist or null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loadTask = new Playlist.LoadTask();
    Playlist playlist = null;
    if (loadTask != null) {
      try {
        // The time is taken before reading, so the time spent reading does not count towards the
        // age.
        long now = System.currentTimeMillis();
        loadTask.load(this, filename);
        // On cancel the status is left at the caller's LOADING; a failure ends as ERROR_LOADING.
        if (loadTask.isCancelled() || loadTask.hasFailed()) {
          // The load was cancelled or failed. Return null.
          if (loadTask.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          long age = now - loadTask.timestamp;
          // A max age of 0 accepts any age. A negative age means the saved time is later than now,
          // and it is treated as stale. With a 24 hour limit of 86400000 ms, a file saved 25 hours
          // ago has an age of 90000000 ms and is rejected.
          if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
            // The saved Playlist is too old.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loadTask.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // The saved playlist does not exist.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Read the last saved status from SharedPreferences.
   *
   * @return the last saved status from SharedPreferences.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name is not a current PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Static method to get the name space prefix.
   *
   * @return the name space prefix.
   */
  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Attempt to save the given playlist to internal storage.
   *
   * @param playlist the playlist to save.
   * @param filename the pathname to save it under.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // An empty or null filename is rejected before any file is touched.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Held in loadTask so that onStartCommand and onDestroy can reach the running write.
      loadTask = new Playlist.LoadTask(playlist);
      if (loadTask == null) {
      } else {
        try {
          loadTask.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The status is persisted so the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding
   * can read it without an instance. commit() writes synchronously, which blocks the worker thread
   * until the value is stored.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatusPref("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(playlistSavedIntent);
  }

  private void writeStatusPref(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  // Broadcasts the current status as an enum name, with the filename and playlist id when known.
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Is the playlist being expanded?
   *
   * @return true if expanding.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Is the PlaylistManager running - i.e. is it loading or expanding the Playlist.
   *
   * @return true if PlaylistManager is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Is the PlaylistManager running - i.e. is it saving the Playlist or expanding it.
   *
   * @return true if PlaylistManager is running.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as saving because an expand may save afterwards.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Initialize the broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // savePlaylist also stores its writer in loadTask, so the SAVING check is what keeps a write
    // from being flagged as cancelled here.
    if (status != PlaylistStatus.SAVING) {
      // A save in progress is allowed to complete.
      if (loadTask != null) {
        if (loadTask.isRunning() || loadTask.isPending()) {
          // Flag the task as cancelled.
          loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
        }
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
    } else {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is 24 hours.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          // Load the Playlist.
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent playlistReadyIntent = new Intent();
                playlistReadyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast so receivers calling getCurrentPlaylist() see the
                // loaded playlist.
                currentPlaylist = playlist;

                playlistReadyIntent.putExtra(EXTRA_FILENAME, filename);
                playlistReadyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistReadyIntent);
              }
              return;
            } else {
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is STALE, NOT_FOUND or ERROR_LOADING.
              playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(playlistNotLoadedIntent);
              return;
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // A missing extra gives id 0, and getStringArray(0) throws Resources.NotFoundException, so
        // callers must supply all four ids.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // A null filename passes this check, and with the flag set the save then ends as
        // ERROR_SAVING in savePlaylist.
        boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist newPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.
                    getStringArray(filesResId);
                String[] titles = resources.
                    getStringArray(titlesResId);
                String[] descriptions = resources.
                    getStringArray(descriptionsResId);
                String[] trackTypes = resources.
                    getStringArray(trackTypesResId);

                Playlist.PlaylistBuilder builder = expander;
                builder.description = playlist.description;
                builder.coverUrl = playlist.coverUrl;
                builder.author = playlist.author;
                builder.category = playlist.category;
                newPlaylist = builder
                    .addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }

        // A cancel that arrives while the tracks are being added discards the result even if
        // build() returned a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast so receivers calling getCurrentPlaylist() get the expanded
            // playlist.
            currentPlaylist = newPlaylist;

            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
          return;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // Flag checked while handling the pending intents.
        cancelled = true;

        // Flag up any load task.
        if (loadTask != null) {
          loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
        }

        // Flag up any expand task.
        if (expander != null) {
          expander.cancel();
        }

        // Tell the service to stop once all threads have finished.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
