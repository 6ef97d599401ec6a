/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on its worker thread and reporting each outcome through local broadcasts. Every step records
 * progress with setStatus, which writes the status to a field and to private SharedPreferences, so
 * the static readers such as isExpanding can check it without a service instance. A loaded or
 * expanded playlist is kept in a static field that getPlaylist returns, and that expand and save
 * take as their input, so a load, an expand or setPlaylist must fill it first. Cancel requests are
 * handled in onStartCommand while onHandleIntent may still be busy, and they mark the running
 * tasks cancelled.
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

public class Audio500654_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app938495.Audio500654.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app938495.Audio500654.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app938495.Audio500654.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app938495.Audio500654.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS";
	/**
	 * Shared by every instance of the service and by callers; it is replaced by setPlaylist and
	 * after each successful load or expand.
	 */
	private static Playlist playlist = null;
	/**
	 * Mirrors the persisted status. It is written on the worker thread and read by onDestroy and
	 * broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the task for either a load or a save, because savePlaylist reuses this field.
	 */
	private volatile Playlist.LoadTask loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private LocalBroadcastManager broadcaster;

	/**
	 * Prefix of every broadcast action this service sends.
	 */
	public static final String getActionPrefix() {
		return "com.mivorio.dev455392.app938495.Audio500654.PlaylistManager.";
	}

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app938495.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREF_NAME = "com.mivorio.dev455392.app938495.Audio500654.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio500654_PlaylistManager.playlist = playlist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call even when asked
	 * from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio500654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max age check
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public Audio500654_PlaylistManager() {
		super("Audio500654_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, loadTask holds the save task, so skipping this step keeps a save from
		// being marked cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			// stop any loadTask that might be running
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				// The state is set directly, so the task learns of the cancel only when it next
				// checks its state.
				loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, which lets a
			// cancel reach the tasks while the worker is busy. The cancel intent is still passed
			// to super and queued, and onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				// set the cancelled flag so we don't process completely now
				cancelled = true;
				// stop any loadTask that might be running
				if (loadTask != null) {
					loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// cancel the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads older than a day count as stale.
				// createLoadIntent passes 0 to accept any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// This is checked after loadPlaylist returns, so any of the three cancel
					// signals wins over a playlist that did load.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// loaded! broadcast the result to interested receiver
							if (playlist != null) {
								Intent retIntent = new Intent();
								retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								retIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// set the playlist in the static variable for easy retrieval
								Audio500654_PlaylistManager.playlist = playlist;
								retIntent.putExtra(EXTRA_FILENAME, filename);
								retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(retIntent);
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent retIntent = new Intent();
							retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							retIntent.putExtra(EXTRA_STATUS, status.name());
							retIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(retIntent);
						}
					}
				} else {
					// Reached when the filename extra is null or empty. The error broadcast then
					// carries the ERROR_LOADING status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing resource extra yields id 0, which Resources.getStringArray cannot
					// resolve; it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag extra is true and the filename is not
					// empty.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent was handled stops the expand before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// expandTask is assigned before the arrays are read and the tracks
							// added, so a cancel arriving during addTracks reaches this builder
							// through the field.
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expandTask != null) {
								final String[] tracks = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expandTask;
								builder.description = playlist.description;
								builder.coverUrl = playlist.coverUrl;
								builder.author = playlist.author;
								builder.category = playlist.category;
								expandedPlaylist = builder.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist that was built
					// anyway is dropped once its builder has been cancelled.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the static field is
						// swapped and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent retIntent = new Intent();
							retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set the playlist in the static variable for easy retrieval
							Audio500654_PlaylistManager.playlist = expandedPlaylist;
							retIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(retIntent);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null playlist or a missing filename
				// ends in an ERROR_SAVING broadcast inside savePlaylist.
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age check. STALE, NOT_FOUND,
	 * ERROR_LOADING and a cancel all yield null, with the status set to tell them apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loadTask = new Playlist.LoadTask();
		if (loadTask != null) {
			try {
				final long begin = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancelled or failed task returns null; a failed one ends as ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Example: begin 100000 and lastModified 40000 give an age of 60000 ms, which
					// is fresh under the default of a day. A negative age, meaning a modification
					// time after begin, is treated as stale.
					final long age = begin - loadTask.timestamp;
					// A maxAge of 0 or less skips the age check entirely.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// older than max age specified
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets SAVING itself because the expand path arrives here with the status still EXPANDED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing loadTask for the save means a cancel request also marks this save task
			// cancelled.
			loadTask = new Playlist.LoadTask(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a null or empty filename and an IOException alike. The filename
		// in the broadcast may be null.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preferences so that a broadcast sent next reads the same status
	 * that readers of the preferences will see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(retIntent);
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this. Filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_ERROR);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			retIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			retIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(retIntent);
	}
}
