/*
 * Fields change only from onStartCommand, the player's listeners and posts to the main looper.
 * onStartCommand turns each action into play, pause, stop or a playlist move, and startTrack
 * builds a fresh MediaPlayer per track whose prepared, completion and error listeners drive the
 * rest. Every state change goes through setState, which mirrors it into the playlist, adjusts the
 * foreground notification and broadcasts it. A play request for a playlist the service lacks is
 * parked in pendingPlaylistId until a manager hands the loaded list over through handOver.
 */
package com.mivorio.dev455392.app938495;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. The screens bind it (action audio.action.START)
 * to query it, start it with the play/pause/stop/prev/next actions, and follow it through local
 * broadcasts. While a track plays, the service runs in the foreground with a notification that
 * reopens the playlist's screen on that track.
 */
public class AudioService extends Service {

    /**
     * Preparing covers both a new track being prepared and a resume requested before preparation
     * finished; Paused can be reached before the player is prepared.
     */
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev455392.app938495.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = PREFIX + "audio.channel";
    /**
     * One fixed id, so every startForeground call replaces the same notification and refreshes its
     * title.
     */
    private static final int NOTIFICATION_ID = 1;

    // The service that is running now, or null. Only touched on the main thread.
    private static AudioService runningService;

    // Index played when a play request names none, and after a requested playlist has loaded
    public int startIndex;

    /**
     * Set with a parked playlist request and consumed once, when takeUpPlaylist receives that
     * playlist.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; position, duration, seek and resume test it,
     * because the player must be prepared for those calls.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used only while no playlist is held; setRepeatMode writes both this field and the playlist's
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Kept across start intents: an intent without the extra leaves the last value, which every
     * state broadcast repeats.
     */
    private int playerType;

    // Playlist that a play request waits for, until its manager has loaded it
    private String pendingPlaylistId;
    /**
     * Shown by getTitle while a requested playlist loads, and cleared once a track starts.
     */
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Loaded and expanded playlists are treated alike. Managers call from their worker threads, so
     * the hand-over is posted to the main looper; runningService is read when the post runs, so a
     * playlist that arrives after the service is destroyed is dropped.
     */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.takeUpPlaylist(newPlaylist);
                }
            }
        });
    }

    // A playlist with the id the service holds, or waits for, replaces the old one; one with no
    // tracks never does
    private void takeUpPlaylist(Playlist newPlaylist) {
        if (newPlaylist.id == null || newPlaylist.size() == 0) {
            return;
        }
        // The awaited playlist is taken first, whatever the current one is, and a parked play
        // request then starts at startIndex.
        if (newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            if (autoPlay) {
                autoPlay = false;
                play(startIndex);
            }
        } else if (playlist != null && newPlaylist.id.equals(playlist.id) && playlist != newPlaylist) {
            // Keep the track that is playing selected in the new list
            if (currentItem != null) {
                // Example: if the playing track is at index 3 of the old list and at index 5 of
                // the new one, index 5 is selected; when indexOf gives -1, a track with the same
                // uri is looked up instead.
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = newPlaylist.indexOfUri(currentItem.uri);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the playback state, since setState writes only to the
            // playlist held at that time.
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist playlist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        pendingPlaylistId = null;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Returns -1 for a live stream as well, since a stream has no fixed length.
     */
    public int getDuration() {
        if (player != null && prepared && !isStreaming()) {
            return player.getDuration();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return hasTrack() && currentItem.source.isLive();
    }

    public boolean hasTrack() {
        // False without a player even when currentItem is set, because releasePlayer keeps
        // currentItem.
        return player != null && currentItem != null;
    }

    public String getTitle() {
        if (currentItem != null) {
            // Example: a track titled "" with uri track.mp3 shows track.mp3; with no current
            // track, the parked title or "" is shown.
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            return currentItem.uri;
        }
        return pendingTitle != null ? pendingTitle : "";
    }

    public AudioItem currentItem() {
        return currentItem;
    }

    public void seek(int position) {
        if (player != null && prepared) {
            // Broadcasts the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings stay private; other classes get them only through these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so that playlists handed over by the managers reach this instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the playback notification without sound, and
            // setShowBadge(false) keeps it off the launcher badge.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is not wiped.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index == -1) {
                // No track named
                index = startIndex;
            }
            // Example: a request for playlist B while A is held, or while nothing is held, parks B
            // with its index; a request naming A, or naming no playlist, goes straight to
            // playOrResume.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The service lacks that playlist: have its manager load it, then play
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent, the request stays parked until a manager hands over a
                // playlist with that id.
                pendingPlaylistId = playlistId;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                startIndex = index;
                autoPlay = true;
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the request; startIndex and pendingTitle
                        // keep the values just set.
                        pendingPlaylistId = null;
                        autoPlay = false;
                    }
                }
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own current index; play then starts that track, or stops
                // the service when the index is invalid.
                playlist.playPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: after the process is killed, the service is not recreated unless start
        // requests are pending.
        return START_NOT_STICKY;
    }

    // The track already playing or paused at that index goes on; any other starts from the beginning
    private void playOrResume(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // For the same track when not stopped: Playing keeps playing, Paused resumes, and
        // Preparing keeps preparing and starts when ready; only the index is updated.
        if (hasTrack() && state != PlaybackState.Stopped && AudioItem.areSameTrack(currentItem, playlist.trackAt(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            // An invalid index, such as the -1 the playlist gives when no next track is left,
            // stops playback and the service.
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.trackAt(index));
    }

    private void startTrack(AudioItem item) {
        // The old player is released before the new one exists, so at most one player is held;
        // late callbacks from the old one are ignored by the mp != player checks.
        releasePlayer();
        currentItem = item;
        pendingTitle = null;

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        // The state is set first, so the service enters the foreground before preparation starts;
        // then the track change and the new title are broadcast.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        broadcastManager.sendBroadcast(textIntent);

        try {
            if (item.isAsset()) {
                // Assets lie in the playlist's folder
                String path = item.uri;
                // Example: folder rock and uri a.mp3 open rock/a.mp3; an empty or null folder
                // opens a.mp3 from the asset root.
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed at once.
                    afd.close();
                }
            } else {
                // A file path, a URL or a live stream; a whole download in the cache plays from its file
                String path = item.uri;
                // Only the cache map registered as audio_cache.dat is consulted, and only when
                // caching is enabled.
                AudioCacheMap cache = CacheSettings.isEnabled() ? AudioCacheService.getCache("audio_cache.dat") : null;
                // The cached file is used only for a pinned record whose file is still on disk; a
                // live stream always plays from its address.
                if (cache != null && !item.source.isLive() && cache.isReady(item.uri)
                        && new File(cache.getFilePath(item.uri)).exists()) {
                    path = cache.getFilePath(item.uri);
                }
                player.setDataSource(path);
            }
            // The outcome arrives later, through preparedListener or errorListener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset or file, and a data source the player rejects.
            fail();
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // prepared is set even when the player is not started, so a later resume starts it at
            // once.
            prepared = true;
            // Paused while preparing: wait for play
            if (state == PlaybackState.Preparing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (playlist == null) {
                stopPlayback();
                return;
            }
            // At a track's end ONE_TRACK plays the track again; otherwise the playlist picks the
            // next track by its repeat and shuffle modes; none left (index -1) stops
            if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK || playlist.getCurrentIndex() == -1) {
                // Example: under ONE_TRACK at index 2, index 2 plays again, while any other mode
                // advances first; a current index of -1 advances even under ONE_TRACK.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            }
            play(playlist.getCurrentIndex());
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so the player does not go on to call the
            // completion listener.
            return true;
        }
    };

    // The track cannot be played: stop and tell the screens
    private void fail() {
        String title = getTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Unlike stopPlayback, this also broadcasts an error message naming the track's title.
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, title));
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /**
     * While preparing, only the state changes: the player keeps preparing, and onPrepared then
     * leaves it unstarted. In Stopped or Paused, nothing happens.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // With no player, as after a stop or a failure, there is nothing to resume.
        if (player == null) {
            return;
        }
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Starts once prepared
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        // stopSelf ends the service only when no screen is bound; a bound service keeps running.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player so that prepared never outlives it; currentItem is kept.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the held playlist; takeUpPlaylist copies it into any playlist that
        // replaces this one.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        switch (newState) {
            case Preparing:
            case Playing:
                // Called on every Preparing and Playing change, so the notification is rebuilt
                // with the current title.
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Paused:
                // The notification stays, but can be swiped away
                stopForeground(false);
                break;
            default:
                // Stopped removes the notification along with the foreground status.
                stopForeground(true);
                break;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    // Tapping the notification opens the playlist's screen (its id is the screen's class name) on the track
    private Notification buildNotification() {
        Intent intent = new Intent();
        if (playlist != null && playlist.id != null) {
            intent.setClassName(this, playlist.id);
        }
        // Gives -1 when no playlist is held.
        intent.putExtra("AutoPlayTrack", playlist != null ? playlist.getCurrentIndex() : -1);
        intent.putExtra("fromNotification", true);
        // CLEAR_TOP brings an existing instance of the screen forward and closes any screens above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, there is one pending intent whose extras
        // are replaced each time the notification is built.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // As with the cache services' broadcasts, every action carries CATEGORY_DEFAULT, which
        // receivers' filters must include.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
