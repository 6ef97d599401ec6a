/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies. The playlist is built straight from
 * string-array resources, or, when it is expandable, loaded, expanded and saved as JSON by
 * Audio500680_PlaylistManager. That manager's local broadcasts put the result into the playlist
 * field, the adapter and the service. Service state reaches the UI through AudioServiceReceiver
 * broadcasts and a one-second progress runnable. Services and receivers are bound and registered
 * in onStart and released in onStop, and CacheSyncTask is started only by startCacheSync, once the
 * playlist and both services are present.
 */
package com.mivorio.dev455392.app938495;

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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

public class Audio500680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
	{
	/**
	 * Ids passed to showDialog: DIALOG_TRACK_INFO is the finished info dialog, and
	 * DIALOG_GET_TRACK_INFO is the progress dialog shown while the info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about "material"
	 * support.
	 */
	private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();

	/**
	 * Set from the binder in onServiceConnected; every use checks for null, because the reference
	 * can be empty before the connection arrives and after onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so that onStart does not bind a second time while a
	 * connection is on its way; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindPending = false;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service is read from its
			// serviceReference, which can yield null; the null checks below cover that case.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			// The controls are refreshed first, so the blink below starts on views that already
			// show the paused track.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
				{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
					// A paused track is shown by blinking the current-time text; hideTrackTitle
					// stops it again.
					if (titleBlinker != null)
						titleBlinker.start();
					}
				}

			if (playlist != null && audioService != null)
				{
				// An empty service receives this activity's playlist with autoplay off. A service
				// that already holds the same playlist gives its own instance to this activity and
				// to the adapter, so both share one current index and playback state. A service on
				// a different playlist is left alone.
				Playlist audioServicePlaylist = audioService.playlist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					}
				else
					{
					if (playlist.isSameAs(audioServicePlaylist))
						{
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				// A track requested through the AutoPlayTrack intent extra wins over
				// autoPlayFirst. Both are cleared afterwards so that a later reconnection does not
				// start playback again.
				if (autoPlayTrack >= 0)
					{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					}
				else if (autoPlayFirst)
					{
					playTrack(0);
					autoPlayFirst = false;
					}
				}
			// The indicators take their modes from the saved preferences, falling back to the
			// playlist or the service.
			Audio500680.this.updateShuffleIndicator(getShuffleMode());
			Audio500680.this.updateRepeatIndicator(getRepeatMode());
			// The sync needs the playlist and both services, so it is tried from both connection
			// callbacks and from setupRecyclerAdapter; the last of them to arrive starts it.
			startCacheSync();
			}

		@Override
		public void onServiceDisconnected(ComponentName className)
			{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
			}
	};


	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheHandle cacheConnectionHandle;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
			{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;

			// Both cache calls run before startCacheSync, so the sync task reads the cache as it
			// stands after the activity's own file has been handed to mergeAndDelete.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio500680_cache.dat");
			startCacheSync();
			}

		@Override
		public void onServiceDisconnected(ComponentName className)
			{
			// The handle is dropped with the connection, so no stale handle is kept across a
			// reconnect.
			cacheServiceBound = false;
			cacheConnectionHandle = null;
			}
	};

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * -1 means unset; onCreate replaces it with AccentResolver.defaultColor, and the share
	 * fallback passes it to AccentResolver.resolve.
	 */
	int themeColor = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
	 * permission and settings round trips; -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB tints for the controls; applyToolbarColors replaces both, and the shuffle and repeat
	 * indicators switch between them by mode.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
	/**
	 * Gates for the context menu entries and the share toolbar action.
	 */
	private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true, showShareMenu = true, showShareAction = true;
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state so the title survives
	 * recreation, and it is compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;

	private boolean titleBlinkOn = false;
	/**
	 * Each tick shows the current time when titleBlinkOn is set and hides it otherwise, then flips
	 * the flag, so consecutive ticks alternate visible and invisible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
			{
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(titleBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
				}
			}
	});

	/**
	 * Reposts itself every 1000 ms while the service is playing. The loop ends when playback stops
	 * or when seekBar is null, which onStop sets.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
			{
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getPosition();
			// A position of -1 means none is known; the bar and label then show the start.
			if (position != -1)
				{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
				}
			else
				{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
				}
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
			}
	};

	/**
	 * Created and registered in onStart, unregistered and set to null in onStop, so each start
	 * registers fresh receivers.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one sync runs at a time (startCacheSync checks its status); onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track-info state: the item being fetched, the running loader, and the texts
	 * DIALOG_TRACK_INFO shows. onSaveInstanceState saves all of it so a fetch or an open dialog
	 * survives recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Stream URL whose status query hasNewStreamUrl skips; volatile so a write from another thread
	 * is seen on the main thread.
	 */
	volatile String lastBadStreamUrl;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True when the playlist comes from Audio500680_PlaylistManager instead of being built
	 * directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private final Handler handler = new Handler();
	/**
	 * Set when the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; it is consumed by the service
	 * connection or by setupRecyclerAdapter.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio500680_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady then looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
			}

		// The buttons are null when the stub is missing, so listeners are set only on views that
		// were found; onClick handles all of them.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton next = findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler is expected in the layout, since it is used here without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			{
			themeColor = AccentResolver.defaultColor(this);
			}

		// Set when a track-info dialog was showing or a fetch was pending. The
		// playlist load then passes a max age of 0 instead of a day.
		boolean restoringTrackInfo = false;
		// The keys mirror those written in onSaveInstanceState; a saved trackInfoItem means a
		// fetch was under way and counts as restoring.
		if (savedInstanceState != null)
			{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back at once, before the service connects and
			// updatePlaybackUi runs.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent i = getIntent();
		if (i != null)
			{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
			}

		autoPlayFirst = false;

		// There are three paths. An idle manager with an expandable playlist gets a load request.
		// A playlist that isn't expandable is built here from the resources and attached at once.
		// A busy manager will broadcast its result, so only the flags are set, and on a fresh
		// start expandability is computed again.
		if (!Audio500680_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio500680_track_types, R.array.Audio500680_track_files);
			if (playlistExpandable)
				{
				needRefreshAction = true;
				// Max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0 while track
				// info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
				}
			else
				{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key matches the one expandPlaylist gives its template, and the shuffle and
				// repeat modes come from the saved preferences.
				builder.key = "Audio500680/playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio500680_track_files, R.array.Audio500680_track_titles,
						R.array.Audio500680_track_descriptions, R.array.Audio500680_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				setupRecyclerAdapter();
				}
			}
		else
			{
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio500680_track_types, R.array.Audio500680_track_files);
				needRefreshAction = playlistExpandable;
				}

			if (Audio500680_PlaylistManager.isExpanding(this))
				showRefreshMenu();
			}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			{
			displayRotation = display.getRotation();
			}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme;
		// onToolbarSwatchReady calls it again with a real color.
		applyToolbarColors(-1);
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// An expandable playlist re-reads the manager's status: EXPANDED triggers a new expansion,
		// SAVED a load that accepts data up to a day old, and any other status does nothing.
		if (playlistExpandable)
			{
			AdManager.refresh();
			PlaylistStatus status = Audio500680_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	public void onStart()
		{
		super.onStart();

		playerType = PlayerPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending)
			{
			serviceBindPending = true;
			Intent i = new Intent("com.mivorio.dev455392.app938495.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);

			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}

		if (!cacheServiceBound)
			{
			Intent i = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
			}

		if (audioServiceReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app938495.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app938495.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app938495.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app938495.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		if (setRingtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app938495.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

		if (playlistManagerReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}

		updatePlaybackUi();
		}

	@Override
	public void onStop()
		{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio500680_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylist();
			}

		// The sync task reads the service fields, so it is cancelled before those are unbound.
		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		// A bind still pending when the activity stops, or a connection the service dropped, is
		// unbound too, so the next start binds again.
		if (serviceBound || serviceBindPending)
			{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindPending = false;
			}

		if (cacheServiceBound)
			{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			}

		// Each receiver is unregistered and set to null so onStart registers a new one.
		if (audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (setRingtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		if (playlistManagerReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		// Dropping these forces a fresh lookup on the next start, and a null seekBar ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears startProgressWhenReady.
		hideRefreshMenu();
		}

	@Override
	public void onDestroy()
		{
		// A running fetch is cancelled so its callback does not run against a destroyed activity.
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	@Override
	public void onPause()
		{
		super.onPause();

		// Save the current list position and playlist state.
		saveListState();

		// Reset here; only onRetainCustomNonConfigurationInstance sets it.
		retainingConfig = false;
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
		// Codes 1, 2 and 3 are the ones requestSoundPermission passes, each mapped to its
		// RingtoneManager type, applied to the stored pendingItemPosition.
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
			}

		// The pending request is cleared after every result, granted or not.
		pendingPermissionCode = -1;
		pendingItemPosition = -1;
		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// 50 is the request code used by requestWriteSettingsPermission. If write-settings access
		// now exists, the stored request goes on to the storage-permission step; otherwise it is
		// dropped.
		if (requestCode == 50)
			{
			if (canWriteSettings())
				{
				if (pendingPermissionCode != -1 && pendingItemPosition != -1)
					requestSoundPermission(pendingPermissionCode, pendingItemPosition);
				}
			else
				{
				pendingPermissionCode = -1;
				pendingItemPosition = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
		{
		// -1 means no swatch color; the control bar keeps its background and only the text color
		// is applied.
		if (color != -1)
			{
			toolbarColor = color;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			}

		applyToolbarColors(textColor);
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadStreamUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; onPrepareDialog
		// restores it after the description is set.
		if (showingTrackInfo)
			{
			if (trackInfoView != null)
				{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
					{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
					}
				}
			}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
			{
			// Title falls back to track_has_no_title. Each of the five optional sections (artist,
			// album, year, stream status, description) shows its heading, divider and text when
			// its string is non-empty, and all three go GONE otherwise.
			if (showingTrackInfo)
				{
				if (trackInfoView != null)
					{
					TextView view = trackInfoView.findViewById(R.id.title_text);
					if (view != null)
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					view = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (view != null)
							{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					view = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (view != null)
							{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					view = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (view != null)
							{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (view != null)
							{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					view = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (view != null)
							{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
								// Posting defers the scroll until the new description has been
								// laid out, so scrollTo reaches the saved offset instead of being
								// clamped to the old height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
										{
										scrollView.scrollTo(0, trackInfoScrollY);
										}
								});
								}
							}
						}
					else
						{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		else if (id == DIALOG_GET_TRACK_INFO)
			{
			// The fetch starts here, so it runs each time the progress dialog is shown. A live
			// stream gets a StreamStatusTask; an asset gets an AssetTrackInfoLoader on a file
			// descriptor; anything else gets a TrackInfoLoader on the URI.
			final AudioItem item = trackInfoItem;
			if (item != null)
				{
				if (item.source.isLive())
					{
					String url = item.uri;
					// A live stream is queried only when its URL differs from lastBadStreamUrl.
					// Otherwise the dialog opens at once with StreamStatus.none().
					if (hasNewStreamUrl(url))
						{
						trackInfoItem = item;

						StreamStatusTask.Callback listener = new Audio500680StreamStatusCallback(this, item);
						StreamStatusTask task = new StreamStatusTask(listener);

						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						}
					else
						showTrackInfo(item, StreamStatus.none());
					}
				else
					{
					trackInfoItem = item;
					TrackInfoCallback listener = new Audio500680TrackTagsCallback(this, item);

					if (item.isAsset())
						{
						AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
						trackInfoTask = loader;
						try
							{
							// An asset path is prefixed with the playlist folder when there is
							// one; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String fileName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							loader.execute(new AssetFileDescriptor[]{fd});
							}
						catch (IOException e)
							{
							// When the asset can't be opened, the fetch state is cleared and
							// Audio500680PlainTrackInfo is posted to show what the item itself
							// holds.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								{
								handler.post(new Audio500680PlainTrackInfo(this, item));
								}
							}
						}
					else
						{
						TrackInfoLoader loader = new TrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
						}
					}
				}
			else
				{
				// With nothing to fetch, the progress dialog is removed and the user told so on a
				// later pass of the message loop instead of during onPrepareDialog.
				if (handler != null)
					{
					handler.post(new Audio500680TrackInfoFailed(this));
					}
				}
			}
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;

		switch (id)
			{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog, updateTrackInfoViews
			// and onSaveInstanceState can reach its fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
							{
							// Closing by OK or by cancel clears showingTrackInfo, so the dialog
							// isn't reopened after recreation.
							showingTrackInfo = false;
							}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
					}).create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					// Cancelling stops the fetch and removes the dialog so the next request builds
					// a fresh one; nothing happens when no task is set.
					if (trackInfoTask != null)
						{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
			});
			dialog = pd;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
			}

		return dialog;
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
			{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
				{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
			{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
				{
				Playlist.RepeatMode mode = getRepeatMode();

				// OFF, and any mode the switch doesn't list, checks the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (mode)
					{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
					}

				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareAction the share item is pinned to the toolbar with an icon; otherwise it
		// is removed from the menu.
		if (showShareAction)
			{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
					{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable playlists. If progress was requested before
		// the menu existed, it is shown now that refreshMenuItem is known.
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshMenu();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;
		switch (item.getItemId())
			{
		// The shuffle cases leave handled false, so after the mode changes the item is also passed
		// to super.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat changes count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null)
				{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				}
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio500680.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
				{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				}
			handled = true;
			break;

		case R.id.share:
			{
			// The message is built from the service's title (skipping the no_track placeholder)
			// plus its item's URI. Without a track it comes from describeItem on the playlist's
			// current item, and if that is still empty it falls back to listening_to with the
			// resolved accent text.
			String msg = "";
			if (audioService != null && audioService.hasTrack())
				{
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					msg = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.currentItem();
				if (currentItem != null && currentItem.hasUri())
					{
					if (msg.length() > 0)
						msg += " ";
					msg += currentItem.uri;
					}
				}
			else
				{
				if (playlist != null && playlist.getCurrentIndex() != -1)
					msg = describeItem(playlist.currentItem());
				}

			if (msg.length() == 0)
				msg = getString(R.string.listening_to, AccentResolver.resolve(Audio500680.this, themeColor));

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(i);
			handled = true;
			}
			break;

		case R.id.refresh:
			{
			// The list position is saved before expansion replaces the adapter's playlist, so
			// setupRecyclerAdapter can scroll back to it.
			saveListState();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			}
			break;
			}
		return handled || super.onOptionsItemSelected(item);
		}

	@Override
	public void onClick(View v)
		{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
			{
			// The service receives this playlist first, then a play intent with the playlist's
			// current index, or 0 without a playlist.
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev455392.app938495.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);

				startService(i);

				buildEventName();
				getActivityTitleForAnalytics();
				}
			}
		else if (id == R.id.pause)
			{
			if (audioService != null)
				{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				}
			}
		else if (id == R.id.stop)
			{
			if (audioService != null)
				{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				}
			}
		else if (id == R.id.prev)
			{
			// When the service is on this playlist it moves tracks itself; otherwise only the
			// local selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
				{
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
				}
			else
				{
				if (playlist != null)
					{
					playlist.playPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
		else if (id == R.id.next)
			{
			if (isPlayingThisPlaylist())
				{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
				}
			else
				{
				if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
		else if (id == R.id.indicator_shuffle)
			{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
			// state in a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			Playlist.RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode)
				{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
				}
			}
		}

	private boolean hasNewStreamUrl(String url)
		{
		// True for a non-null URL that differs from lastBadStreamUrl; while that is null, every
		// non-null URL counts as new.
		return url != null && !url.equals(lastBadStreamUrl);
		}

	void showTrackInfo(final AudioItem item, final StreamStatus result)
		{
		// The fetch state is cleared first, so a late cancel of the progress dialog finds no task.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
			{
			// The dialog work is posted to the handler created with the activity, so callers on
			// other threads still update the UI on the main thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
					{
					removeDialog(DIALOG_GET_TRACK_INFO);

					String infoString = "";
					if (result != null && result != StreamStatus.none())
						{
						String separator = System.getProperty("line.separator");

						// A non-empty song title is added below the item title after a blank line,
						// and the status lines follow: online or offline, listeners, peak, maximum
						// and bitrate.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;

						infoString += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						infoString += separator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								separator;
						infoString += getString(R.string.metadata_bitrate, result.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						}

					trackInfoShoutcast = infoString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewStreamUrl(item.uri);
					}
			});
			}
		}

	/**
	 * The fetch is over: its task and item are forgotten so neither a cancel nor a saved state
	 * restarts it.
	 */
	void hideTrackInfoState()
		{
		trackInfoTask = null;
		trackInfoItem = null;
		}

	/**
	 * Puts the new track info into the dialog's views when the dialog was built before.
	 */
	void updateTrackInfoViews()
		{
		if (trackInfoView != null)
			{
			// ids and texts are parallel arrays, so entry i of one pairs with entry i of the
			// other.
			int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
			String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
			for (int i = 0; i < ids.length; i++)
				{
				TextView view = trackInfoView.findViewById(ids[i]);
				if (view != null)
					view.setText(texts[i]);
				}
			}
		}

	/**
	 * A new track info dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog()
		{
		trackInfoScrollY = 0;
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id is the track index that onTrackContextMenu set, and the group id selects the
		// action.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
			{
		case 1:	// Ringtone
			if (showRingtoneMenu)
				{
				// Each sound type needs write-settings access first and then the storage
				// permission; requestSoundPermission covers the second step.
				if (canWriteSettings())
					requestSoundPermission(1, id);
				else
					requestWriteSettingsPermission(1, id);
				}
			break;

		case 2:	// Notification sound
			if (showNotificationMenu)
				{
				if (canWriteSettings())
					requestSoundPermission(2, id);
				else
					requestWriteSettingsPermission(2, id);
				}
			break;

		case 3:	// Alarm Sound
			if (showAlarmMenu)
				{
				if (canWriteSettings())
					requestSoundPermission(3, id);
				else
					requestWriteSettingsPermission(3, id);
				}
			break;

		case 4:	// Share...
			if (showShareMenu)
			{
			Intent shareIntent = null;
			if (playlist != null)
				{
				AudioItem track = playlist.trackAt(id);
				if (track != null)
					{
					String shareMsg = describeItem(track);
					if (shareMsg.length() == 0)
						shareMsg = getString(R.string.listening_to, AccentResolver.resolve(Audio500680.this, themeColor));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			if (shareIntent != null)
				startActivity(shareIntent);
			}
			break;

		case 6:	// Track info
			{
			if (playlist != null)
				{
				AudioItem track = playlist.trackAt(id);
				if (track != null)
					{
					// The item is stored before showDialog, because onPrepareDialog reads
					// trackInfoItem to start the fetch.
					trackInfoItem = track;
					showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			}
			break;

		case 11:	// Download and play
			{
			if (playlist != null)
				{
				AudioItem track = playlist.trackAt(id);
				// Missing, unplayable and live tracks are skipped.
				if (track == null || !track.isPlayable() || track.source.isLive())
					break;

				// Each PendingIntent gets a fresh request code from IdGenerator, so neither
				// matches an existing PendingIntent. The play intent carries the track index,
				// playlist id, manager prefix, title and a nested intent that reloads the saved
				// JSON playlist.
				int requestCode = IdGenerator.next();

				Playlist pl = playlist;
				String title = track.title;

				Intent autoPlayIntent = new Intent("com.mivorio.dev455392.app938495.audio.action.PLAY", null, this, AudioService.class);
				autoPlayIntent.putExtra("com.mivorio.dev455392.app938495.extra.TRACK_INDEX", id);
				autoPlayIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);
				if (pl != null)
					{
					autoPlayIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYLIST_ID", pl.id);
					}
				autoPlayIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYLIST_MANAGER_PREFIX", Audio500680_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
					autoPlayIntent.putExtra("com.mivorio.dev455392.app938495.extra.TITLE", title);

				Intent retrieveIntent = Audio500680_PlaylistManager.createLoadIntent(Audio500680.this, "Audio500680_playlist.json");
				autoPlayIntent.putExtra("com.mivorio.dev455392.app938495.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), retrieveIntent, 0));

				PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
				if (autoPlayPendingIntent != null)
					{
					// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
					// the same URI and autoplay intent starts the service.
					if (cacheService != null)
						{
						cacheService.download(track.uri, false, true, autoPlayPendingIntent);
						}
					else
						{
						Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
						startService(intent);
						}

					buildEventName();
					getActivityTitleForAnalytics();
					}
				else
					{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:	// Download
			{
			if (playlist != null)
				{
				AudioItem track = playlist.trackAt(id);
				if (track != null && track.isPlayable() && !track.source.isLive())
					{
					if (cacheService != null)
						{
						cacheService.downloadFile(track.uri);
						}
					else
						{
						Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", false);
						startService(intent);
						}
					}
				}
			}
			break;

		case 13:	// Delete file
			{
			if (playlist != null)
				{
				if (cacheService != null)
					{
					AudioItem track = playlist.trackAt(id);
					if (track != null)
						{
						cacheService.deleteCachedFile(track.uri);
						}
					}
				}
			}
			break;

		// Play and Resume both go through playTrack; the service decides what resuming means.
		case 14:	// Play
		case 15:
			playTrack(id);
			buildEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:	// Pause
			// Pause and Stop act only when the service holds this playlist and the track index is
			// available.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(id))
				{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				}
			break;

		case 17:	// Stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(id))
				{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				}
			break;

		case 18:	// Restart
			{
			if (audioService != null && playlist != null)
				{
				boolean changed = false;
				// On the service's current playlist the track is sought back to 0 and its stored
				// int in the cache reset to 0; otherwise only that stored value is reset. Either
				// change redraws the rows.
				if (playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(id))
					{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seek(0);
					if (cacheService != null)
						cacheService.setItemInt(playlist.uriAt(id), 0);
					changed = true;
					}
				else if (cacheService != null)
					{
					cacheService.setItemInt(playlist.uriAt(id), 0);
					changed = true;
					}

				if (changed)
					{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:	// Remove download
			{
			if (playlist != null)
				{
				AudioItem track = playlist.trackAt(id);
				if (track != null)
					{
					if (cacheService != null)
						{
						cacheService.deleteCachedFile(track.uri);
						}
					else
						{
						// Without a bound cache service, a DELETE intent carries the URI instead.
						Intent intent = new Intent("com.mivorio.dev455392.app938495.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", track.uri);
						startService(intent);
						}
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
			}

		return true;
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	@Override
	protected boolean isParentReachable()
		{
		return parentHelper.isSupported(this, "material");
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio500680_activity_title);
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		// The ad is loaded again into the same container onCreate used.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, contentAdLayout);
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	private void setupRecyclerAdapter()
		{
		if (recyclerView == null)
			return;

		// The adapter is created once; later loads only swap its playlist, which keeps the
		// RecyclerView's state.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio500680));
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		restoreScrollPosition();
		startCacheSync();

		if (playlist != null && audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				boolean isPlayingSame = playlist.isSameAs(audioService.playlist());
				// A requested track starts only while the service is loading, or paused on another
				// playlist; a service paused on this playlist keeps its place. Either way
				// autoPlayTrack is consumed.
				if (audioService.isLoading()
						|| (audioService.isPaused() && !isPlayingSame))
					{
					playTrack(autoPlayTrack);
					}

				autoPlayTrack = -1;
				}
			else
				{
				if (!autoPlayFirst)
					return;

				boolean isPlayingSame = playlist.isSameAs(audioService.playlist());
				if (audioService.isLoading()
						|| (audioService.isPaused() && !isPlayingSame))
					{
					playTrack(0);
					}
				}

			autoPlayFirst = false;
			}
		}

	@Override
	public void onTrackClick(int trackIndex)
		{
		// Negative positions, which the adapter can report for a row no longer bound, are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);
		buildEventName();
		getActivityTitleForAnalytics();
		}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int itemIndex)
		{
		if (playlist != null && playlist.isValidIndex(itemIndex))
			{
			AudioItem item = playlist.trackAt(itemIndex);
			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				// Each entry uses the action as its group id and the track index as its item id,
				// matching the switch in onContextItemSelected.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			if (showRingtoneMenu && isCellularPhone())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationMenu)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

			if (item != null && item.isPlayable())
				{
				boolean isThisPlaylist = audioService != null && playlist.isSameAs(audioService.playlist()) && playlist.isAvailable(itemIndex);
				// The paused current track of this playlist gets Resume (group 15) instead of Play
				// (group 14); Stop appears while playing or paused.
				if (isThisPlaylist && playlist.getCurrentIndex() == itemIndex && audioService.isPaused())
					menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
				else
					menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
				if (isThisPlaylist && audioService.isPlaying())
					menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
				if (isThisPlaylist && (audioService.isPlaying() || audioService.isPaused()))
					menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
				if (audioService != null)
					menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);

				// Cache entries by the track's cache state; without the cache service only those
				// with an intent fallback.
				if (!item.source.isLive())
					{
					// Without a cache service an empty CacheItem stands in, so the download
					// entries still appear and go through their intent fallbacks.
					CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
					if (cacheItem.pinned)
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_delete_file);
					else if (cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING)
						{
						menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					if (cacheService == null)
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_remove_download);
					}
				}
			}
		}

	/**
	 * Builds the text "title (artist, album, year)" from whichever parts are non-empty. For
	 * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Shareable items get
	 * their URI appended, untitled items fall back to the URI, and a non-empty result is wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem item)
		{
		String desc = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
					{
					desc = title + " (";
					if (hasArtist)
						{
						desc += artist;
						if (hasAlbum)
							desc += ", " + album;

						if (hasYear)
							desc += ", " + year;
						}
					else if (hasAlbum)
						{
						desc += album;

						if (hasYear)
							desc += ", " + year;
						}
					else if (hasYear)
						{
						desc += year;
						}

					desc += ")";
					}
				else
					desc = title;

				if (item.hasUri())
					{
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
					}
				}
			else
				{
				// An untitled item is described by its URI alone, and an empty URI leaves the
				// result empty.
				String feedUrl = item.uri;
				if (feedUrl != null && feedUrl.length() > 0)
					desc = item.uri;
				}
			}

		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
		}

	private void setCurrentTime(String text)
		{
		// Views are looked up on first use and cached; onStop drops some of them so they are
		// looked up again.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
		}

	private void setTotalTime(String text)
		{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
		}

	private void setTrackTitle(String text)
		{
		// statusText is recorded even when the view is missing, so the title can still be saved
		// and restored.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
		}

	private void resetSeekBar()
		{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
		}

	private static String buildEventName()
		{
		return "Audio".toLowerCase() + "_event";
		}

	private String getSoundTypeName(int ringtoneType)
		{
		int resId;
		// Only the three RingtoneManager types the context menu uses are named; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType)
			{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		return getString(resId);
		}

	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
		{
		// This needs mounted external storage and a valid index. Live streams are refused; a
		// ringtone additionally needs a cellular device, while notification and alarm sounds
		// don't. SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted())
			{
			if (playlist != null)
				{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.trackAt(itemIndex) : null;
				if (item != null)
					{
					if (item.source.isLive())
						{
						String soundType = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
						}
					else if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev455392.app938495.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev455392.app938495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
						}
					else
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
		}

	private void requestSoundPermission(int permissionRequestCode, int itemPosition)
		{
		// The pending request is stored first, so the asynchronous paths (rationale dialog, system
		// permission prompt) can finish it in onRequestPermissionsResult.
		pendingPermissionCode = permissionRequestCode;
		pendingItemPosition = itemPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
            switch (permissionRequestCode)
                {
            case 1:
                	setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

            case 2:
                	setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

            case 3:
                	setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

            default:
                    break;
                }

			pendingPermissionCode = -1;
			pendingItemPosition = -1;
            }
        else
            {
        	// When a rationale is due, a confirm dialog explains it; OK asks again with the stored
        	// code, and Cancel or dismissal clears the pending request.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        		{
        		String declineResponse = getString(R.string.file_save_permission_request);
        		showConfirmDialog(declineResponse, new DialogInterface.OnClickListener()
        		{
        			@Override
        			public void onClick(DialogInterface dialog, int which)
        				{
                        switch (which)
                            {
                        case DialogInterface.BUTTON_POSITIVE:
	                        ActivityCompat.requestPermissions(Audio500680.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
	                        break;

                        default:
                        	pendingPermissionCode = -1;
                        	pendingItemPosition = -1;
                            break;
                            }
        				}
        		}, new DialogInterface.OnCancelListener()
        		{
            		@Override
            		public void onCancel(DialogInterface dialog)
            			{
            			pendingPermissionCode = -1;
                    	pendingItemPosition = -1;
            			}
        		});
        		}
        	else
	            {
	        	ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
	            }
            }
		}

	private void requestWriteSettingsPermission(int permissionRequestCode, int itemPosition)
		{
		pendingPermissionCode = permissionRequestCode;
		pendingItemPosition = itemPosition;

		String declineResponse = getString(R.string.write_settings_permission_request);
		showConfirmDialog(declineResponse, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch (which)
					{
				case DialogInterface.BUTTON_POSITIVE:
					// The system write-settings screen for this package is opened for result; the
					// return reaches onActivityResult with code 50.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev455392.app938495"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionCode = -1;
					pendingItemPosition = -1;
					break;
					}
				}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				pendingPermissionCode = -1;
				pendingItemPosition = -1;
				}
		});
		}

	private boolean isPlayingThisPlaylist()
		{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.playlist()));
		}

	private boolean canWriteSettings()
		{
		// Before API 23 (Marshmallow) write-settings access is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
		}

	private boolean isCellularPhone()
		{
		boolean isPhone = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			{
			// PHONE_TYPE_NONE means no cellular radio; a missing TelephonyManager is treated as a
			// phone.
			int phoneType = tm.getPhoneType();
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
			}
		else
			isPhone = true;

		return isPhone;
		}

	private static boolean isExternalStorageMounted()
		{
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
		}

	/**
	 * Starts a CacheSyncTask once the playlist and both services are there, unless one is running.
	 */
	private void startCacheSync()
		{
		if (playlist != null && audioService != null && cacheService != null
				&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
			{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
			}
		}

	private boolean isCachedFilePresent(String fileName)
		{
		// A file counts as present only with a bound cache service, a non-empty name and an
		// existing file at the path getFilePath returns.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
		}

	private void playTrack(int index)
		{
		// The index is set on the playlist first, and the item is then read through the adapter;
		// with no item at that index nothing is sent.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev455392.app938495.extra.TRACK_INDEX", index);
				startService(i);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				// When the service isn't bound, it is bound with the same intent and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
				if (!serviceBound)
					{
					serviceBindPending = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
					}
				else
					updatePlaybackUi();
				}
			}
		}

	private void loadPlaylist(long maxAgeMillis)
		{
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.action.LOAD", null, this, Audio500680_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", "Audio500680_playlist.json");
		// The manager decides from this age whether the saved JSON can be reused.
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		}

	private void updateServicePlaylist(Playlist newPlaylist)
		{
		// An empty service just takes the new playlist. If the service's playlist doesn't match
		// the current one and isn't the same as the new one, the service keeps it. Otherwise the
		// service's position carries over into the new playlist along with its playback state.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.playlist();
			if (servicePlaylist != null)
				{
				Playlist.ensureLoaded();
				if (!servicePlaylist.matches(playlist))
					{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Keep the track the service is on selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The index is reused when it still points at the service's current item;
					// otherwise the item is looked up by identity and then by URI. For example,
					// index -1 with the current track at position 5 of the new playlist selects 5.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.trackAt(index), audioService.currentItem()))
						{
						AudioItem current = audioService.currentItem();
						if (current != null)
							{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
							}
						else
							index = -1;
						}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}
				newPlaylist.playbackState = audioService.getPlaybackState();
				}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
			}
		}

	private void updatePlaybackUi()
		{
		// The seek bar is looked up again on each call, since onStop drops it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			// With the service on this playlist the bar is enabled and filled from it; otherwise
			// everything resets to 0:00, the no_track placeholder and stopped buttons, and the
			// rows are redrawn.
			if (audioService != null && isPlayingThisPlaylist())
				{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
					{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown text only when none is set or the
					// placeholder is showing, so a newer now-playing text isn't overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());

					int position = audioService.getPosition();
					String sCurrentTime;
					if (position != -1)
						{
						seekBar.setProgress(position);
						sCurrentTime = TimeFormat.format(position);
						}
					else
						{
						seekBar.setProgress(0);
						sCurrentTime = "0:00";
						}
					setCurrentTime(sCurrentTime);

					int totalTime = audioService.getDuration();
					String sTotalTime = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
					setTotalTime(sTotalTime);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					}
				else
					{
					seekBar.setProgress(0);
					}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
						{
						}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag either way.
						if (fromUser && audioService != null)
							{
							if (isPlayingThisPlaylist())
								audioService.seek(progress);

							setCurrentTime(TimeFormat.format(progress));
							}
						}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				}
			else
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTrackTitle();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}

	private void applyToolbarColors(int textColor)
		{
		// -1 means no color was given: the toolbar theme style supplies it when there is one, and
		// activeColor stays unchanged otherwise.
		if (textColor == -1)
			{
			int toolbarStyle = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
				{
				textColor = ThemeAttributes.styleColor(ThemeAttributes.resolveThemeStyle(this, toolbarStyle));

				activeColor = textColor;
				}
			}
		else
			activeColor = textColor;

		// The inactive tint defaults to the active one and is derived from the toolbar style when
		// that exists. The shuffle and repeat indicators start inactive, and the update methods
		// recolor them by mode.
		inactiveColor = activeColor;
		int toolbarStyle = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
			{
			inactiveColor = ThemeAttributes.deriveColor(ThemeAttributes.resolveThemeStyle(this, toolbarStyle), activeColor);
			}

		ImageView play = findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(activeColor);

		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
		}

	private void hideTrackTitle()
		{
		// Stops the blinking and leaves the current time visible.
		if (titleBlinker != null && currentTimeView != null)
			{
			titleBlinker.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
			}
		}

	private void updatePlayPauseButtons(boolean isPlaying)
		{
		// Playing counts only while the service is on this playlist, and exactly one of the two
		// buttons is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the playlist every time, even when it was already
			// shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}

		// The service's own list is shuffled separately. That is skipped when includes()
		// reports it matches this playlist, which was just shuffled above.
		Playlist list = audioService != null ? audioService.playlist() : null;

		if (list != null)
			{
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
				boolean shuffle = (playlist != null ? !list.includes(playlist) : true);
				if (shuffle)
					list.shuffle();
				}
			}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				// The mode is stored by enum name with commit, so getSavedShuffleMode reads it
				// back synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}

	private Playlist.ShuffleMode getShuffleMode()
		{
		// getSavedShuffleMode supplies SEQUENTIAL by default whenever preferences exist, so the
		// fallbacks below apply only when no preferences object is returned.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
			{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return mode;
		}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
		{
		ImageView icon = findViewById(R.id.indicator_shuffle);
		if (icon != null)
			{
			switch (mode)
				{
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE keeps the drawable already set and only switches to the active tint.
			case SHUFFLE:
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			}
		}

	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
			{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
			}

		return mode;
		}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
		{
		// The mode goes to the service, the local playlist and the REPEAT_MODE preference, so all
		// three agree.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
		{
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null)
			{
			switch (mode)
				{
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon,
			// and both end tinted with activeColor.
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				}
			}
		}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this playlist, so another playlist's
			// playback leaves these controls alone.
			boolean playing = isPlayingThisPlaylist();
			if (!playing)
				return;

			if ("com.mivorio.dev455392.app938495.broadcast.STATE_CHANGED".equals(action))
				{
				String state = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app938495.extra.PLAYER_TYPE", 0);

				// The state extra is an AudioService.PlaybackState name; valueOf throws for a null
				// or unknown value.
				switch (AudioService.PlaybackState.valueOf(state))
					{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTitle());
					// Preparing already shows the pause button and resets the time to 0:00 while
					// the track loads.
					updatePlayPauseButtons(true);
					hideTrackTitle();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					hideTrackTitle();
					// On stop a real title is blanked, while the no_track placeholder stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					hideTrackTitle();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;

				default:
					break;
					}

				// Every state change redraws the rows so per-track playing marks follow it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.mivorio.dev455392.app938495.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app938495.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
			else if ("com.mivorio.dev455392.app938495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String text = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; once stopped, a real title is replaced by an
				// empty string.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
				}
			else if ("com.mivorio.dev455392.app938495.broadcast.TRACK_CHANGED".equals(action))
				{
				}
			else if ("com.mivorio.dev455392.app938495.broadcast.ERROR".equals(action))
				{
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					{
					setTrackTitle(errorMessage);
					}
				}
			}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				}
			else if ("com.mivorio.dev455392.app938495.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Computed before the playlist field is replaced, so the comparison is made
				// against the playlist that was showing.
				boolean isPlayingSame = audioService != null && (audioService.playlist() == null ||
						audioService.playlist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio500680_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio500680.this.updateServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved again so the manager's file reflects the modes
					// just applied.
					savePlaylist();

					if (isPlayingSame)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
						{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
							if (titleBlinker != null)
								titleBlinker.start();
							}
						}
					}
				}
			else if ("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// With no saved playlist to load, an expansion from the resources is started
				// instead.
				expandPlaylist();
				}
			else if ("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean isPlayingSame = audioService != null && (audioService.playlist() == null ||
						audioService.playlist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio500680_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio500680.this.updateServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// There is no savePlaylist here, since expandPlaylist already asked the
					// manager to save after expanding; the refresh progress ends below in either
					// case.
					if (isPlayingSame)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}

				hideRefreshMenu();
				}
			else if ("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusCodeName = intent.getStringExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.STATUS");
				if (statusCodeName != null)
					{
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING needs
					// action, ending the refresh progress.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeName);
					switch (statusCode)
						{
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;

					default:
						break;
						}
					}
				}
			}
	}

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles each track's cache entry with what is on disk and with playback, returning
		 * whether anything changed. It checks isCancelled once per track, so onStop's cancel ends
		 * the loop early.
		 */
		@Override
		protected Object doInBackground(Object[] args)
			{
			boolean changed = false;

			if (playlist == null || cacheService == null)
				return false;

			boolean useCache = CacheSettings.isEnabled();
			boolean autoDownload = CacheSettings.isQueueEnabled();

			if (audioService != null)
				{
				boolean isPlayingThis = playlist.isSameAs(audioService.playlist());
				AudioItem currentItem = isPlayingThis ? audioService.currentItem() : AudioItem.empty();

				int count = playlist.size();
				for (int i = 0; i < count; ++i)
					{
					if (isCancelled())
						break;

					AudioItem item = playlist.trackAt(i);
					if (item == null)
						continue;

					String url = item.uri;
					boolean isCurrent = item.isSameTrack(currentItem);

					if (cacheService.isDownloaded(url))
						{
						CacheItem cacheItem = cacheService.getCacheItem(url);

						// A pinned entry is unpinned when caching is off or its file is gone. An
						// unpinned DOWNLOADED entry is pinned when its file is there, and reset to
						// NONE otherwise.
						if (cacheItem.pinned)
							{
							if (!(useCache && isCachedFilePresent(url)))
								{
								cacheService.setItemFlag(url, false);
								changed = true;
								}
							}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
							if (useCache && isCachedFilePresent(url))
								{
								cacheService.setItemFlag(url, true);
								}
							else
								cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

							changed = true;
							}

						// The state comes from the snapshot taken before the updates above. A
						// QUEUED playable, non-live track is downloaded when the queue is enabled,
						// and a PLAYING or STREAMING mark on any track other than the service's
						// current one becomes STOPPED.
						CacheItem.CacheState cacheState = cacheItem.state;
						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
							if (item.isPlayable() && !item.source.isLive())
								cacheService.downloadFile(item.uri);
							}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
							if (!isPlayingThis || !isCurrent)
								{
								cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
								}
							}
						}

					// The service's current track is marked STREAMING, PLAYING or PAUSED to match
					// the service.
					if (isPlayingThis && isCurrent)
						{
						if (audioService.isPlaying())
							{
							if (audioService.isStreaming())
								cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							else
								cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

							changed = true;
							}
						else if (audioService.isPaused())
							{
							cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
							}
						}
					}
				}
			else
				{
				// Without the audio service only the pin reconciliation runs; no playback states
				// are touched.
				int count = playlist.size();
				for (int i = 0; i < count; ++i)
					{
					if (isCancelled())
						break;

					AudioItem item = playlist.trackAt(i);
					if (item == null)
						continue;

					String url = item.uri;

					if (cacheService.isDownloaded(url))
						{
						CacheItem cacheItem = cacheService.getCacheItem(url);

						if (cacheItem.pinned)
							{
							if (!(useCache && isCachedFilePresent(url)))
								{
								cacheService.setItemFlag(url, false);
								changed = true;
								}
							}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
							if (useCache && isCachedFilePresent(url))
								{
								cacheService.setItemFlag(url, true);
								}
							else
								cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

							changed = true;
							}
						}
					}
				}

			return changed;
			}

		@Override
		protected void onPostExecute(Object result)
			{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a run that wasn't cancelled and changed something; for
			// example, one pinned track whose file was deleted yields true and a redraw.
			if (!isCancelled())
				{
				if (changed.booleanValue())
					{
					if (recyclerView != null)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

		@Override
		protected void onCancelled()
			{
			}
	}

	private void savePlaylist()
		{
		Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.action.SAVE", null, this, Audio500680_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", "Audio500680_playlist.json");
		// The playlist is handed to the manager before the service starts, so the SAVE request
		// finds it.
		Audio500680_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	private void expandPlaylist()
		{
		Intent intent = new Intent("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500680_PlaylistManager.class);

		// The template carries the same key and the current modes; the manager fills it from the
		// resource arrays passed below and saves it after expanding.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio500680/playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist template = builder.build();
		Audio500680_PlaylistManager.setCurrentPlaylist(template);

		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio500680_track_files);
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500680_track_titles);
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500680_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio500680_track_types);
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.FILENAME", "Audio500680_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app938495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
		}

	private SharedPreferences getPrefs()
		{
		// Shared preferences for the shuffle and repeat modes, kept apart from getPreferences,
		// which holds this activity's list position.
		return getSharedPreferences("com.mivorio.dev455392.app938495.AudioActivity", MODE_PRIVATE);
		}

	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			// One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		// The same listener serves OK and Cancel; callers tell them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}

	private Playlist.ShuffleMode getSavedShuffleMode()
		{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			// The stored name is read with a default, so a missing entry yields SEQUENTIAL (OFF
			// for repeat below); valueOf throws for a name that isn't a constant.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
			}

		return mode;
		}

	private Playlist.RepeatMode getSavedRepeatMode()
		{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
			}

		return mode;
		}

	private void restoreScrollPosition()
		{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
			{
			// With nothing saved the list scrolls to position 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(listIndex);
				}
			}
		}

	private void saveListState()
		{
		if (layoutManager != null)
			{
			// The first fully visible row is saved, with -1 (no row fully visible) stored as 0;
			// the playback state and current track are saved with it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
						{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}

					editor.commit();
					}
				}
			}
		}

	private void showRefreshMenu()
		{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		// Without a menu item yet, the request is remembered so onCreateOptionsMenu can show the
		// progress once the item exists.
		startProgressWhenReady = (refreshMenuItem == null);
		}

	private void hideRefreshMenu()
		{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
		}

	}
