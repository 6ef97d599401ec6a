/*
 * Drives AudioService under Robolectric, either through an Audio500659 screen bound to it or
 * through intents sent straight to the service. ShadowMediaPlayer gives every source a 60 s
 * duration and the preparation delay in prepareDelay. Its create listener keeps the newest player
 * in lastPlayer, so comparing players tells a resumed track from a restarted one. The assertions
 * show that the screen's playlist holds Tone, Chime and Test Stream at rows 0, 1 and 2. Track ends
 * are simulated by firing the newest player's completion listener.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the action and extra names these tests send and look for.
     */
    private static final String P = "com.mivorio.dev455392.app938495.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Replaced by each new player, so after a track change it no longer equals a player saved
     * earlier.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Kept so that a test can take the screen through pause, stop and destroy itself.
     */
    private ActivityController<Audio500659> screenController;
    // Preparation delay of every data source; long enough to stay Preparing while the looper idles
    private int prepareDelay;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, prepareDelay));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // Created but not started; tests run commands on it through controller.withIntent.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    // Screens bind this service; the cache service stays out of these tests (it cannot be bound,
    // so the screens use its intents)
    private void bindScreens() {
        // Binding the cache service fails, while any bind to AudioService receives this service's
        // own binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver() {
        ScreensTest.deliver(controller);
    }

    // The screen's own playlist, built from its arrays (the playlist file entry is left out)
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio500659/playlist_3";
        builder = builder.withResources(app, R.array.Audio500659_track_files, R.array.Audio500659_track_titles,
                R.array.Audio500659_track_descriptions, R.array.Audio500659_track_types);
        builder.className = Audio500659.class.getName();
        return builder.build();
    }

    // Opens the screen and hands it its playlist as its manager does after a LOAD
    private Audio500659 openScreen(Intent intent) {
        screenController = Robolectric.buildActivity(Audio500659.class, intent).setup();
        Audio500659 screen = screenController.get();
        idle();
        // The playlist is set before the broadcast so the screen finds it when the broadcast
        // arrives; idling for 100 ms also runs messages posted with short delays.
        Audio500659_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "Audio500659.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static void tapTrack(Audio500659 screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // only visible rows can be tapped.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    private static String text(Audio500659 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screenPlaysTrackAndControlsFollowService() {
        bindScreens();
        Audio500659 screen = openScreen(null);

        tapTrack(screen, 1);
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getTitle());
        assertEquals("Chime", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Saved so the test can show below that play after pause reuses this player instead of
        // preparing a new one.
        ShadowMediaPlayer chime = lastPlayer;

        // Pause, then play resumes the same track
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertSame(chime, lastPlayer);

        // Seeking by the seek bar moves playback, and the screen follows the service's broadcast
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5000, service.getPosition());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:05", text(screen, R.id.time_current));

        // Next goes to the live stream (no duration), previous back to the chime
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Test Stream", text(screen, R.id.track_title));
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Chime", service.getTitle());
        assertTrue(service.isPlaying());
    }

    // Repeat "current track": Next and previous move on; only a track's end plays it again
    @Test
    public void repeatOneRepeatsOnlyAtTrackEnd() {
        bindScreens();
        Audio500659 screen = openScreen(null);
        // One tap on the repeat indicator selects the current-track mode this test relies on.
        screen.findViewById(R.id.indicator_repeat).performClick();
        tapTrack(screen, 0);
        deliver();
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Chime", service.getTitle());
        ShadowMediaPlayer first = lastPlayer;
        endTrack();
        assertEquals("Chime", service.getTitle());
        // The replay uses a new player, unlike resuming after a pause.
        assertTrue(service.isPlaying() && first != lastPlayer);
        screen.findViewById(R.id.prev).performClick();
        deliver();
        // From Chime, previous moves to Tone even with repeat one on.
        assertEquals("Tone", service.getTitle());
    }

    // Shuffle on: the tapped row's track plays, then each other track once before any repeats;
    // shuffle off plays on in row order
    @Test
    public void shufflePlaysTappedRowThenEachTrackOnce() {
        bindScreens();
        Audio500659 screen = openScreen(null);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        tapTrack(screen, 1);
        deliver();
        assertEquals("Chime", service.getTitle());
        Set<String> played = new HashSet<>();
        // Chime has already played, so the first two ends must give Tone and Test Stream in some
        // order; the third end is expected to come back to Chime.
        for (int i = 0; i < 3; i++) {
            endTrack();
            played.add(service.getTitle());
        }
        assertEquals(new HashSet<>(Arrays.asList("Tone", "Chime", "Test Stream")), played);
        assertEquals("Chime", service.getTitle());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // With shuffle off, the next track follows Chime's row 1, so row 2 plays.
        endTrack();
        assertEquals("Test Stream", service.getTitle());
    }

    // Refresh, then the screen is left before the expansion's results reach it: the manager hands
    // the service the expanded list, which keeps the playing track selected
    @Test
    public void refreshLeftRunningHandsTheServiceTheExpandedTracks() throws Exception {
        bindScreens();
        Audio500659 screen = openScreen(null);
        tapTrack(screen, 1);
        deliver();
        // The refresh click starts the playlist manager; the service intent it started is used
        // below to build that manager.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MediaServer server = new MediaServer(8765);
        server.start();
        try {
            // The manager's command runs, and its result is drained, while the MediaServer on port
            // 8765 is up.
            ScreensTest.drain(Robolectric.buildService(Audio500659_PlaylistManager.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get());
        } finally {
            server.stop();
        }
        // The screen is destroyed before the main looper runs, so the expansion's results can only
        // go to the service.
        screenController.pause().stop().destroy();
        idle();
        // Five tracks now, against three in the screen's own playlist.
        assertEquals(5, service.playlist().size());
        // Next from the playing Chime gives Test Stream, which shows Chime is still the selected
        // track after the list changed.
        controller.withIntent(new Intent(service.getNextAction(), null, app, AudioService.class)).startCommand(0, 1);
        assertEquals("Test Stream", service.getTitle());
    }

    // The track that ends is the playlist's current one; its repeat mode picks what follows
    private void endTrack() {
        // Fires the completion listener of the newest player, which is the one playing.
        lastPlayer.invokeCompletionListener();
        idle();
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // The index goes straight to the service, so no screen or binding is needed.
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    @Test
    public void trackEndAdvancesByRepeatModeAndStopsAfterLast() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);

        // The first track is an asset in the playlist's folder
        play(0);
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getTitle());
        endTrack();
        // Under the mode in effect after setPlaylist, a track's end moves on to the next row.
        assertEquals("Chime", service.getTitle());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last row; with ALL_TRACKS its end wraps to row 0.
        play(2);
        endTrack();
        assertEquals("Tone", service.getTitle());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        endTrack();
        // With OFF, the end of the last row stops playback, drops the track and makes the service
        // stop itself.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void errorWhilePreparingReachesScreen() {
        // One second keeps the player preparing through the idles below, so isLoading can be seen.
        prepareDelay = 1000;
        bindScreens();
        Audio500659 screen = openScreen(null);
        tapTrack(screen, 1);
        deliver();
        assertTrue(service.isLoading());

        // An I/O error while preparing leaves the service stopped, and the screen shows the error
        // in place of the title.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Cannot play Chime", text(screen, R.id.track_title));
    }

    @Test
    public void notificationReopensScreenOnPlayingTrack() {
        bindScreens();
        Audio500659 screen = openScreen(null);
        tapTrack(screen, 1);
        deliver();
        // Three seconds of looper time let playback move past position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        int position = service.getPosition();
        assertTrue(position > 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio500659.class.getName(), tap.getComponent().getClassName());
        // The notification's intent names the screen, carries the playing row in AutoPlayTrack and
        // sets the fromNotification flag.
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // The screen opened by the tap shows the track, which goes on playing
        ShadowMediaPlayer chime = lastPlayer;
        // Opening the screen from that intent must not restart the track: the same player goes on
        // and the position does not go back.
        Audio500659 reopened = openScreen(tap);
        deliver();
        assertSame(chime, lastPlayer);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);
        assertEquals("Chime", text(reopened, R.id.track_title));
    }

    @Test
    public void downloadAndPlayLoadsMissingPlaylistThenPlays() throws Exception {
        // The service has gone on to another screen's playlist
        bindScreens();
        Audio500659 screen = openScreen(null);
        Playlist other = screenPlaylist();
        // A different id makes the service's playlist belong to another screen, so
        // download-and-play has to load this screen's playlist.
        other.id = Audio500680.class.getName();
        service.setPlaylist(other);
        RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
        downloadAndPlay.setGroupId(11);
        screen.onContextItemSelected(downloadAndPlay);

        // The cache service, once the file is in, sends the autoplay intent
        Intent download = null;
        // The last DOWNLOAD intent among the started services is the one the menu action sent.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if ((P + "AudioCache.action.DOWNLOAD").equals(started.getAction())) {
                download = started;
            }
        }
        PendingIntent autoplay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        // Clearing first makes the next started service the one the pending intent starts.
        shadowOf(app).clearStartedServices();
        autoplay.send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        // Nothing plays yet because the service's playlist is not the screen's.
        assertFalse(service.hasTrack());

        // The service asked the manager to load the playlist; once loaded it plays the track
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(P + "Audio500659.PlaylistManager.action.LOAD", load.getAction());
        // The test calls the static onPlaylistLoaded itself with the screen's playlist.
        AudioService.onPlaylistLoaded(screenPlaylist());
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getTitle());
        assertEquals(Audio500659.class.getName(), service.playlist().id);
    }
}
