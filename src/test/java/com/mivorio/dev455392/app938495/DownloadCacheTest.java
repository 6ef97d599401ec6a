/*
 * Drives the download cache end to end under Robolectric. Each test opens a screen, picks entries
 * from a track's context menu, and pumps the started services by hand until none are left. It then
 * checks cache records, files on disk, the foreground state and the local broadcasts the receiver
 * collected. setUp clears the cache directory, the in-memory maps and the broadcast manager, and
 * starts a MediaServer on the port the track addresses use. It also wires bindService for both
 * services to the controllers' instances. Tests that need a restart or a different map destroy the
 * cache service and call startCacheService again, so that bindings reach the new instance.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

// The jobs of the download cache, through Audio500659's track menu, AudioCacheService,
// FileDownloader and the saver and loader, against the media-server stand-in.
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Namespace prefix for every action and extra name built below.
     */
    private static final String P = "com.mivorio.dev455392.app938495.";
    /**
     * The port here must match the one passed to MediaServer in setUp.
     */
    private static final String BASE = "http://127.0.0.1:18766";
    /**
     * The tests rely on SLOW running long enough to be cancelled mid-download, on REFUSED
     * answering with text/html and on MISSING answering 404.
     */
    private static final String CHIME = BASE + "/assets/Audio500680/chime.wav";
    private static final String SLOW = BASE + "/slow.mp3";
    private static final String REFUSED = BASE + "/refused.mp3";
    private static final String MISSING = BASE + "/missing.mp3";
    /**
     * Intent services that runServices runs to completion on a fresh instance each time; started
     * intents for any other class are handled differently.
     */
    private static final List<Class<? extends IntentService>> CACHE_WORKERS = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    private Application app;
    private MediaServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> screenController;
    /**
     * Matching local broadcasts in delivery order; openScreen and some tests clear it so that
     * lookups only see broadcasts sent afterwards.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh broadcast manager: services other tests left running keep the old one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Recursively removes the download directory under java.io.tmpdir, so files from earlier
        // tests cannot satisfy the existence checks.
        deleteAll(new File(System.getProperty("java.io.tmpdir"), "audio_cache"));
        // Registers null under both cache file names, so no map from another test is reused from
        // the static registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio500659_cache.dat", null);
        server = new MediaServer(18766);
        server.start();
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // start on any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        // bindService with the START intent now yields this controller's binder, so a screen
        // binding to AudioService reaches audioController's instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioController.get().onBind(null));
        startCacheService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent filter matches only if it lists every category the intent carries, so
        // broadcasts that add CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Null when no screen was opened or when a test already closed its screen itself.
        if (screenController != null) {
            screenController.pause().stop().destroy();
        }
        cacheController.destroy();
        server.stop();
    }

    private void startCacheService() {
        // A new instance on every call; the binding registered below replaces the previous one, so
        // later binds reach this instance.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    // Opens the screen; it binds both services, and gets a playlist of address tracks as its
    // manager would hand it over
    private Audio500659 openScreen() {
        return (Audio500659) openScreen(Audio500659.class);
    }

    private Activity openScreen(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume; idle then runs queued
        // main-looper work such as the service-connection callbacks.
        screenController = Robolectric.buildActivity(type).setup();
        idle();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Key and className come from the screen type, so each screen gets its own playlist;
        // downloadAndPlay expects PLAYLIST_ID to equal this class name.
        builder.key = type.getSimpleName() + "/playlist";
        builder.className = type.getName();
        // Tests address tracks by position: 0 Chime, 1 Slow, 2 Refused, 3 Missing.
        String[] files = {CHIME, SLOW, REFUSED, MISSING};
        Playlist playlist = builder.addTracks(files, new String[]{"Chime", "Slow", "Refused", "Missing"},
                new String[]{"", "", "", ""}, new String[]{"url", "url", "url", "url"}).build();
        if (type == Audio500659.class) {
            Audio500659_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio500680_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // Sent under the screen's own prefix, as its manager would after loading. runServices then
        // runs the cache work the screen starts, and received is cleared so tests see only
        // broadcasts caused by their own picks.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        runServices();
        received.clear();
        return screenController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the started cache services to the end, as Android would; returns the other intents
    private List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        idle();
        Intent intent;
        // Loops until the queue is empty, because a run can start further services; the idle at
        // the end of each pass queues them before the next poll.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Class<? extends IntentService> worker = null;
            for (Class<? extends IntentService> type : CACHE_WORKERS) {
                if (type.getName().equals(name)) {
                    worker = type;
                }
            }
            if (worker != null) {
                // Each worker intent gets a fresh IntentService, and ScreensTest.drain waits for
                // its worker thread, so that work is finished before the next intent is taken.
                ScreensTest.drain(Robolectric.buildService(worker, intent).create().startCommand(0, 1).get());
            } else if (AudioCacheService.class.getName().equals(name)) {
                // Intents for the cache service go to the existing instance, so its in-memory
                // records and foreground notification stay on cacheController.
                cacheController.withIntent(intent).startCommand(0, 1);
            } else {
                // Anything else, such as an intent for AudioService, is returned unhandled so the
                // caller can inspect or deliver it.
                others.add(intent);
            }
            idle();
        }
        return others;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // broadcasts posted from worker threads are delivered before the condition is checked
        // again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent broadcast(String action, String uri) {
        for (Intent intent : received) {
            // A null uri matches any intent of the action; otherwise either the FROM_URI or the
            // FILE extra must equal uri, since broadcasts carry the track under one or the other.
            if ((P + action).equals(intent.getAction()) && (uri == null
                    || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")) || uri.equals(intent.getStringExtra(P + "extra.FILE")))) {
                return intent;
            }
        }
        return null;
    }

    // Opens the track's context menu as the list does and picks the entry of the group
    private static void pick(Activity screen, int group, int track) {
        // A fresh menu on each pick, filled by the screen exactly as for a long press on that
        // track.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.TrackMenuListener) screen).onTrackContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by group and by an item id equal to the track index, so that id
            // must carry the position for the lookup to succeed.
            if (item.getGroupId() == group && item.getItemId() == track) {
                // The handler must report the item as handled; idle then runs whatever it posted.
                assertTrue(screen.onContextItemSelected(item));
                idle();
                return;
            }
        }
        fail("no menu entry " + group + " for track " + track);
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and delete is simply attempted, with its result ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    // Job 1: Download fetches the track with progress, records it with its path, saves the
    // cache file, and after a restart the loader brings the record back.
    @Test
    public void downloadIsRecordedSavedAndLoadedAfterRestart() {
        Audio500659 screen = openScreen();
        pick(screen, 12, 0);
        // Checked right after the pick and before any service runs, so the foreground notification
        // must appear as soon as the download is requested.
        Notification notification = shadowOf(cache).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        runServices();

        CacheItem item = cache.getCacheItem(CHIME);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(cache.getFilePath(CHIME));
        assertEquals(file.getName(), item.fileName);
        // The server serves the asset file, so the downloaded copy must have the same length.
        assertEquals(new File("src/main/assets/Audio500680/chime.wav").length(), file.length());
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.DOWNLOADED", CHIME).getStringExtra(P + "extra.TO_PATH"));
        // broadcast() returns the first PROGRESS for CHIME, so for this small file the first
        // report must already carry the full length in both extras.
        Intent progress = broadcast("FileDownloader.broadcast.PROGRESS", CHIME);
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The saver wrote the map to the app's files directory under the shared name.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Restart: a new process has no maps in memory
        screenController.pause().stop().destroy();
        screenController = null;
        cacheController.destroy();
        // Dropping the map and starting a new service leaves only the file on disk to restore
        // from.
        AudioCacheService.registerCache("audio_cache.dat", null);
        startCacheService();
        // selectFile starts the loader, and runServices runs it, so the record must come back from
        // audio_cache.dat with the same path.
        cache.selectFile("audio_cache.dat");
        runServices();
        item = cache.getCacheItem(CHIME);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getPath(), cache.getFilePath(CHIME));
    }

    // Job 2: Download and play hands the autoplay intent to the playback service once the file
    // is in, and the service plays the downloaded file.
    @Test
    public void downloadAndPlayStartsPlaybackOfTheTrack() {
        Audio500659 screen = openScreen();
        pick(screen, 11, 0);
        Intent play = null;
        // runServices returns the intents not meant for cache workers; the last PLAY among them is
        // kept.
        for (Intent intent : runServices()) {
            if ((P + "audio.action.PLAY").equals(intent.getAction())) {
                play = intent;
            }
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(CHIME).state);
        assertNotNull(play);
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio500659.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the MediaPlayer the service creates while handling PLAY; a
        // one-element array is used because lambdas capture only effectively final locals.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        audioController.withIntent(play).startCommand(0, 1);
        // The player's source must be the downloaded local file, not the CHIME address.
        assertEquals(DataSource.toDataSource(cache.getFilePath(CHIME)), player[0].getDataSource());
    }

    // Job 3: Cancel download stops a running download, and one still queued behind it, and
    // leaves no file.
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        Audio500659 screen = openScreen();
        pick(screen, 12, 1);
        // The slow download runs on a FileDownloader built by hand, because runServices would wait
        // for it to finish.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until SLOW reports DOWNLOADING, so it is running on the worker thread when the
        // later intents arrive.
        waitFor(() -> broadcast("AudioCache.broadcast.DOWNLOADING", SLOW) != null);
        pick(screen, 12, 0);
        // Each later pick's intent goes to the same instance with the next start id and queues
        // behind the slow download: the CHIME download, its cancel, then the cancel of SLOW.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        pick(screen, 13, 0);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        pick(screen, 13, 1);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        // drain waits until the worker has gone through the whole queue; runServices then runs
        // what the cache starts in response.
        ScreensTest.drain(downloader.get());
        runServices();
        for (String uri : new String[]{SLOW, CHIME}) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertNull(broadcast("AudioCache.broadcast.DOWNLOADED", uri));
        }
        // A null uri matches any ERROR broadcast, so cancelling must not be reported as an error
        // for any track.
        assertNull(broadcast("AudioCache.broadcast.ERROR", null));
    }

    // Job 3: Reset clears a track's stored position; Play, Pause and Stop from the list menu
    // drive the playback service.
    @Test
    public void resetPositionAndListPlayPauseStop() {
        Audio500659 screen = openScreen();
        // Stores a position for CHIME so that the reset has something to clear.
        cache.setItemInt(CHIME, 42000);
        received.clear();
        pick(screen, 18, 0);
        assertNotNull(broadcast("AudioCache.broadcast.STATUS_CHANGE", CHIME));
        received.clear();
        // A second reset, with nothing stored any more, must not broadcast again.
        pick(screen, 18, 0);
        assertNull(broadcast("AudioCache.broadcast.STATUS_CHANGE", CHIME));

        AudioService audio = audioController.get();
        // The picks in groups 14, 16 and 17 are expected to start AudioService with its play,
        // pause and stop actions, which deliverToAudioService hands over.
        pick(screen, 14, 0);
        deliverToAudioService(audio.getPlayAction());
        assertTrue(audio.isPlaying());
        assertEquals("Chime", audio.getTitle());
        pick(screen, 16, 0);
        deliverToAudioService(audio.getPauseAction());
        assertTrue(audio.isPaused());
        pick(screen, 17, 0);
        deliverToAudioService(audio.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    private void deliverToAudioService(String action) {
        Intent delivered = null;
        // Cache work is run first; of the remaining intents, only those with the wanted action
        // reach AudioService, and the assertion fails with the action as its message if none came.
        for (Intent intent : runServices()) {
            if (action.equals(intent.getAction())) {
                delivered = intent;
                audioController.withIntent(intent).startCommand(0, 1);
                idle();
            }
        }
        assertNotNull(action, delivered);
    }

    // Job 4: selecting audio_cache.dat merges the screen's old cache file into it and deletes
    // the old file.
    @Test
    public void selectingSharedFileMergesAndDeletesOldScreenFile() throws Exception {
        // Builds the old per-screen map by hand, with one downloaded, flagged CHIME record whose
        // empty file exists in the map's cache directory.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        File audio = new File(old.getCachePath(), "old_chime.wav");
        audio.getParentFile().mkdirs();
        new FileOutputStream(audio).close();
        old.setLocalPath(CHIME, audio.getPath());
        old.setItemFlag(CHIME, true);
        old.setItemStatus(CHIME, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCache("Audio500659_cache.dat", old);
        // The saver writes the registered map to Audio500659_cache.dat; registering null
        // afterwards leaves only the file, as after a restart.
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio500659_cache.dat");
        ScreensTest.drain(Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1).get());
        AudioCacheService.registerCache("Audio500659_cache.dat", null);
        final File oldFile = app.getFileStreamPath("Audio500659_cache.dat");
        assertTrue(oldFile.exists());

        openScreen();
        // Opening the screen makes the cache select audio_cache.dat; the merge completes
        // asynchronously, so the test polls until the old file is gone.
        waitFor(() -> !oldFile.exists());
        assertTrue(cache.isReady(CHIME));
        assertEquals(audio.getPath(), cache.getFilePath(CHIME));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(CHIME).state);
        // The merged record lives in the shared map, and no map remains registered under the old
        // name.
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isReady(CHIME));
        assertNull(AudioCacheService.getCache("Audio500659_cache.dat"));
    }

    // Join and job 3: once a screen has its playlist and both services, its sync checks each
    // record's file at the path stored for the track's uri; then its delete entry removes the
    // file (Audio500659 "Delete download", Audio500680 "Delete file").
    @Test
    public void screensSyncFilesByUriAndDeleteDownloads() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio500659.class, Audio500680.class)) {
            // Each pass replaces the cache service so that the new instance starts from the map
            // registered below.
            cacheController.destroy();
            AudioCacheMap map = new AudioCacheMap(1024, null);
            // CHIME points at a file that is never created and SLOW at one that exists, so the
            // sync must mark CHIME not ready and SLOW ready.
            map.setLocalPath(CHIME, new File(map.getCachePath(), "gone.wav").getPath());
            map.setItemFlag(CHIME, true);
            File present = new File(map.getCachePath(), "present.mp3");
            present.getParentFile().mkdirs();
            new FileOutputStream(present).close();
            map.setLocalPath(SLOW, present.getPath());
            map.setItemStatus(SLOW, CacheItem.CacheState.DOWNLOADED);
            AudioCacheService.registerCache("audio_cache.dat", map);
            startCacheService();

            Activity screen = openScreen(type);
            waitFor(() -> !cache.isReady(CHIME) && cache.isReady(SLOW));
            // The delete entry for track 1 (SLOW) sits in group 19 on Audio500659 and in group 13
            // on Audio500680.
            pick(screen, type == Audio500659.class ? 19 : 13, 1);
            waitFor(() -> broadcast("AudioCache.broadcast.DELETED", SLOW) != null);
            assertFalse(present.exists());
            assertFalse(cache.isReady(SLOW));
            // Closing the screen and clearing the field keeps the next pass and tearDown from
            // touching it again.
            screenController.pause().stop().destroy();
            screenController = null;
        }

        // The service is destroyed while its delete runs: the map it started in hears the result
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File again = new File(map.getCachePath(), "again.mp3");
        new FileOutputStream(again).close();
        map.setLocalPath(SLOW, again.getPath());
        map.setItemFlag(SLOW, true);
        // deleteCachedFile returns at once while the deletion completes asynchronously; destroying
        // the service immediately checks that the result still reaches the map it started on.
        assertTrue(cache.deleteCachedFile(SLOW));
        cacheController.destroy();
        waitFor(() -> !again.exists() && !map.isReady(SLOW));
    }

    // Job 5: a refused MIME type and a failed fetch end in the error broadcast and ERROR.
    @Test
    public void refusedTypeAndFailedFetchEndInError() {
        Audio500659 screen = openScreen();
        // Downloads for tracks 2 and 3 are queued one after the other, and runServices runs both.
        pick(screen, 12, 2);
        pick(screen, 12, 3);
        runServices();
        for (String uri : new String[]{REFUSED, MISSING}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast.ERROR").equals(intent.getAction())) {
                messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // Exactly one ERROR per track, in pick order: first the refused type naming text/html,
        // then the missing track's 404.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        // The foreground state ends after failed downloads too.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
