/*
 * Runs each of the five playlist manager services through EXPAND, LOAD, SAVE and CANCEL as Android
 * would start them, building a fresh service per intent and waiting for its worker thread. It then
 * compares the local broadcasts received, the playlist the manager holds, the saved files, and the
 * STATUS value kept in the manager's shared preferences. The Manager table lets every test loop
 * over all five managers with identical steps, even though their accessors differ. drain clears
 * the received list before each run, so every assertion on actions() covers only that run.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/*
 * The jobs of the five playlist managers, each started as Android starts it and heard through
 * its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras for all five managers share this one namespace rather than each manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app938495.PlaylistManager.extra.";

    /**
     * Ties a manager's service class to its action prefix and to the static setter and getter of
     * its current playlist.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.prefix = prefix;
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Every test works through the managers in this order.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio500602_PlaylistManager.class, Audio500602_PlaylistManager.getActionPrefix(),
                    Audio500602_PlaylistManager::setCurrentPlaylist, Audio500602_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio500652_PlaylistManager.class, Audio500652_PlaylistManager.getActionPrefix(),
                    Audio500652_PlaylistManager::setCurrentPlaylist, Audio500652_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio500654_PlaylistManager.class, Audio500654_PlaylistManager.getActionPrefix(),
                    Audio500654_PlaylistManager::setPlaylist, Audio500654_PlaylistManager::getPlaylist),
            new Manager(Audio500659_PlaylistManager.class, Audio500659_PlaylistManager.getActionPrefix(),
                    Audio500659_PlaylistManager::setCurrentPlaylist, Audio500659_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio500680_PlaylistManager.class, Audio500680_PlaylistManager.getPrefix(),
                    Audio500680_PlaylistManager::setCurrentPlaylist, Audio500680_PlaylistManager::getCurrentPlaylist),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            // Five broadcasts per manager, each named prefix plus "broadcast." plus the name, so
            // one receiver hears them all.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    // Job 1: the screen's template is expanded from its arrays (the .pls from the media
    // server), broadcast, handed to the playback service, and saved.
    @Test
    public void expandReadsPlaylistFileBroadcastsAndSaves() throws Exception {
        // The expanded addresses asserted below use this port.
        MediaServer server = new MediaServer(8765);
        server.start();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        try {
            for (Manager m : MANAGERS) {
                Playlist template = template("Audio500659/playlist_3", Audio500659.class);
                m.set.accept(template);
                // The audio service also gets the template; the assertSame below checks that the
                // manager replaced it with the expanded playlist.
                audio.get().setPlaylist(template);
                Intent intent = expandIntent(m);
                intent.putExtra(EXTRA + "FILENAME", "expanded.json");
                intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

                // EXPANDED must come before SAVED, because saving follows expansion when
                // SAVE_AFTER_EXPANDING is set.
                assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED"),
                        run(m, intent));
                // Index 0 is the EXPANDED broadcast, which must name the screen class as its
                // playlist id.
                assertEquals(Audio500659.class.getName(), received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
                Playlist expanded = m.get.get();
                assertEquals("Audio500659", expanded.folder);
                // Titles in order after expansion, joined by titles().
                assertEquals("Tone|Chime|Test Stream|Test Stream (server list)|Tone (server list)", titles(expanded));
                assertTrue(expanded.trackAt(3).source.isLive());
                assertEquals("http://127.0.0.1:8765/assets/Audio500659/tone.wav", expanded.uriAt(4));
                assertSame(expanded, audio.get().playlist());
                Playlist.LoadTask saved = new Playlist.LoadTask();
                saved.load(context, "expanded.json");
                // Reloading the saved file must give a playlist that matches the expanded one.
                assertTrue(saved.toPlaylist(context).matches(expanded));
                assertEquals("SAVED", status(m));
            }
        } finally {
            audio.destroy();
            server.stop();
        }
    }

    // Job 2: LOAD tells a fresh file from a stale, missing or unreadable one.
    @Test
    public void loadReportsFreshStaleMissingAndBroken() throws Exception {
        Playlist playlist = screenPlaylist();
        // saved.json holds a valid playlist, while broken.json holds text that is not one.
        new Playlist.LoadTask(playlist).save(context, "saved.json");
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // The 5 ms wait makes saved.json older than the 2 ms limit used for STALE while still well
        // inside one day (86400000 ms).
        Thread.sleep(5);
        for (Manager m : MANAGERS) {
            // Each LOAD runs on a fresh service, so only the file and the age limit decide the
            // result.
            assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_LOADED"), run(m, loadIntent(m, "saved.json", 86400000L)));
            assertEquals("FRESH", status(m));
            assertTrue(m.get.get().matches(playlist));

            assertEquals("STALE", notLoadedStatus(m, loadIntent(m, "saved.json", 2L)));
            assertEquals("NOT_FOUND", notLoadedStatus(m, loadIntent(m, "missing.json", 0L)));
            assertEquals("ERROR_LOADING", notLoadedStatus(m, loadIntent(m, "broken.json", 0L)));
        }
    }

    // Job 3: SAVE writes the current playlist; CANCEL stops an expansion waiting on its server,
    // and one that comes before any expansion ends the next EXPAND as cancelled, reported once.
    @Test
    public void saveWritesAndCancelStopsExpansion() throws Exception {
        // A socket on the expansion port that accepts connections but never answers, so an
        // expansion blocks in its fetch; the 10 s timeouts keep accept and readLine from hanging
        // the test.
        ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getByName("127.0.0.1"));
        silent.setSoTimeout(10000);
        try {
            for (Manager m : MANAGERS) {
                Playlist playlist = screenPlaylist();
                playlist.setCurrentIndex(2);
                m.set.accept(playlist);
                Intent save = new Intent(m.prefix + "action.SAVE", null, context, m.type);
                save.putExtra(EXTRA + "FILENAME", "current.json");
                assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_SAVED"), run(m, save));
                Playlist.LoadTask saved = new Playlist.LoadTask();
                saved.load(context, "current.json");
                assertTrue(saved.toPlaylist(context).matches(playlist));

                Playlist template = template("Audio500659/playlist_3", Audio500659.class);
                m.set.accept(template);
                ServiceController<? extends IntentService> controller =
                        Robolectric.buildService(m.type, expandIntent(m)).create().startCommand(0, 1);
                // accept returns once the expander connects.
                Socket fetch = silent.accept();
                // The request has been sent: the expander now waits for an answer that never comes
                fetch.setSoTimeout(10000);
                new BufferedReader(new InputStreamReader(fetch.getInputStream(), "UTF-8")).readLine();
                // CANCEL goes straight to onStartCommand of the same instance while its worker is
                // still blocked, as a second start would.
                controller.get().onStartCommand(new Intent(m.prefix + "action.CANCEL", null, context, m.type), 0, 2);
                drain(controller.get());
                // The socket is closed only after drain has seen the worker end, so the connection
                // closing cannot be what ends the expansion.
                fetch.close();
                assertEquals(Arrays.asList(m.prefix + "broadcast.ERROR"), actions());
                assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
                // A cancelled expansion leaves the manager holding the template itself.
                assertSame(template, m.get.get());

                // A new instance that has expanded nothing: CANCEL comes first, then EXPAND, which
                // must end as cancelled with exactly one ERROR.
                IntentService fresh = Robolectric.buildService(m.type).create().get();
                fresh.onStartCommand(new Intent(m.prefix + "action.CANCEL", null, context, m.type), 0, 1);
                fresh.onStartCommand(expandIntent(m), 0, 2);
                drain(fresh);
                assertEquals(Arrays.asList(m.prefix + "broadcast.ERROR"), actions());
                assertEquals("CANCELLED_EXPANDING", status(m));
            }
        } finally {
            silent.close();
        }
    }

    /**
     * Only the key and the screen class are set; no tracks are added here.
     */
    private Playlist template(String key, Class<?> screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = key;
        builder.className = screen.getName();
        return builder.build();
    }

    /**
     * A complete playlist built from Audio500680's resource arrays, for the tests that need real
     * tracks.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio500680/playlist_4";
        builder.className = Audio500680.class.getName();
        return builder.withResources(context, R.array.Audio500680_track_files, R.array.Audio500680_track_titles,
                R.array.Audio500680_track_descriptions, R.array.Audio500680_track_types).build();
    }

    /**
     * EXPAND names Audio500659's four resource arrays by id, and the manager reads the tracks from
     * them.
     */
    private Intent expandIntent(Manager m) {
        Intent intent = new Intent(m.prefix + "action.EXPAND", null, context, m.type);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio500659_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio500659_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio500659_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio500659_track_types);
        return intent;
    }

    private Intent loadIntent(Manager m, String filename, long maxAge) {
        Intent intent = new Intent(m.prefix + "action.LOAD", null, context, m.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Asserts that NOT_LOADED was the only broadcast and returns its STATUS extra.
     */
    private String notLoadedStatus(Manager m, Intent load) {
        assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_NOT_LOADED"), run(m, load));
        return received.get(0).getStringExtra(EXTRA + "STATUS");
    }

    private List<String> run(Manager m, Intent intent) {
        // One fresh service per intent; startCommand hands the intent to the IntentService worker,
        // and drain waits for it.
        drain(Robolectric.buildService(m.type, intent).create().startCommand(0, 1).get());
        return actions();
    }

    // Waits for the service's worker thread, then delivers the local broadcasts.
    private void drain(IntentService service) {
        // Clearing first means actions() lists only what this run broadcast.
        received.clear();
        ScreensTest.drain(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private String status(Manager m) {
        // The preferences name is the prefix without its last character; for example, a prefix of
        // "a.b." reads the preferences "a.b".
        String prefs = m.prefix.substring(0, m.prefix.length() - 1);
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    static String titles(Playlist playlist) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // A separator goes before every title except the first; an empty playlist gives an
            // empty string.
            s.append(i > 0 ? "|" : "").append(playlist.trackAt(i).title);
        }
        return s.toString();
    }
}
