/*
 * Checks how Playlist expands playlist files and how a cancelled LoadTask behaves, all under
 * Robolectric. The expansion test passes PlaylistBuilder.addTracks one entry from the assets and
 * one from a local MediaServer, then checks the tracks that build returns. The server is stopped
 * in a finally block, so a failed assertion never leaves its port taken. The load test saves a
 * real playlist first, so a null result can come only from the cancelled state and not from a
 * missing file.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The rules the managers and the screens rest on: expanding playlist files and a cancelled load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, used for resources, assets and the saved playlist file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // An .m3u among the assets and one from the media server become tracks; a playlist file the
    // server does not have fails the whole expansion.
    @Test
    public void expandsAssetAndServerPlaylistFiles() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio500680_track_types, R.array.Audio500680_track_files));
        new Playlist.PlaylistBuilder(context);    // as a screen does before asking for EXPAND
        // The port must match the one in base, and the server must be running before addTracks
        // reads the remote list.
        MediaServer server = new MediaServer(18765);
        server.start();
        try {
            String base = "http://127.0.0.1:18765";
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "Audio500680/playlist_4");
            // Each entry is a list file, and every track it lists takes on that entry's
            // description, as the check on track 3 shows.
            Playlist playlist = expander.addTracks(new String[]{"stations.m3u", base + "/list.m3u"},
                    new String[]{"Local", "Remote"}, new String[]{"local list", "remote list"},
                    new String[]{"playlist", "playlist"}).build();
            // The local list's two tracks come before the server's two, in the order the entries
            // were given.
            assertEquals("Test Stream (local list)|Tone (local list)|Test Stream (server list)|Chime (server list)",
                    PlaylistManagerTest.titles(playlist));
            // isLive is read per track, so one list can hold both a stream and a file.
            assertTrue(playlist.trackAt(0).source.isLive());
            assertFalse(playlist.trackAt(1).source.isLive());
            // The server list's track is fetched from the server's own address.
            assertEquals(base + "/assets/Audio500680/chime.wav", playlist.uriAt(3));
            assertEquals("remote list", playlist.trackAt(3).description);

            // A fresh builder is needed because expander already holds the tracks added above.
            Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("id", "Audio500680/playlist_4");
            // The server has no missing.pls, so build returns null rather than a playlist without
            // that entry.
            assertNull(failing.addTracks(new String[]{base + "/missing.pls"}, new String[]{"Gone"},
                    new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelledLoadReadsNothing() throws Exception {
        Playlist p = threeTracks();
        new Playlist.LoadTask(p).save(context, "p.json");
        Playlist.LoadTask task = new Playlist.LoadTask();
        // The state is set before load, so load meets CANCELLED from its first step and toPlaylist
        // gives null even though p.json holds a playlist.
        task.state = Playlist.LoadTask.LoadState.CANCELLED;
        task.load(context, "p.json");
        assertNull(task.toPlaylist(context));
    }

    /**
     * Builds Audio500680's built-in playlist from its resource arrays; key and className are set
     * on the builder before withResources is called.
     */
    private Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio500680/playlist_4";
        builder.className = Audio500680.class.getName();
        return builder.withResources(context, R.array.Audio500680_track_files, R.array.Audio500680_track_titles,
                R.array.Audio500680_track_descriptions, R.array.Audio500680_track_types).build();
    }
}
