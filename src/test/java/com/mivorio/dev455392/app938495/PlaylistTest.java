package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/*
 * The rules the managers and the screens rest on: expanding playlist files, advancing and
 * shuffling, and a cancelled load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // An .m3u among the assets and one from the media server become tracks; a playlist file the
    // server does not have fails the whole expansion.
    @Test
    public void expandsAssetAndServerPlaylistFiles() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio500680_track_types, R.array.Audio500680_track_files));
        new Playlist.PlaylistBuilder(context);    // as a screen does before asking for EXPAND
        MediaServer server = new MediaServer(18765);
        server.start();
        try {
            String base = "http://127.0.0.1:18765";
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "Audio500680/playlist_4");
            assertTrue(expander.isPending());
            Playlist playlist = expander.addTracks(new String[]{"stations.m3u", base + "/list.m3u"},
                    new String[]{"Local", "Remote"}, new String[]{"local list", "remote list"},
                    new String[]{"playlist", "playlist"}).build();
            assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
            assertEquals("Test Stream (local list)|Tone (local list)|Test Stream (server list)|Chime (server list)",
                    PlaylistManagerTest.titles(playlist));
            assertTrue(playlist.trackAt(0).source.isLive());
            assertFalse(playlist.trackAt(1).source.isLive());
            assertEquals(base + "/assets/Audio500680/chime.wav", playlist.uriAt(3));
            assertEquals("remote list", playlist.trackAt(3).description);

            Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("id", "Audio500680/playlist_4");
            assertNull(failing.addTracks(new String[]{base + "/missing.pls"}, new String[]{"Gone"},
                    new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist p = threeTracks();
        assertEquals(-1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        p.advance(Playlist.AdvanceMode.MANUAL);
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.currentItem());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.playPrevious();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> reached = new HashSet<Integer>();
        for (int i = 0; i < 60; i++) {
            int before = p.getCurrentIndex();
            p.advance(Playlist.AdvanceMode.MANUAL);
            assertNotEquals(before, p.getCurrentIndex());
            reached.add(p.getCurrentIndex());
        }
        assertEquals(3, reached.size());
    }

    // shuffle() reorders the tracks but keeps the current one current; the order-free test
    // (includes) still holds, the ordered one (matches) is only checked against itself.
    @Test
    public void shuffleKeepsCurrentTrack() {
        Playlist p = threeTracks();
        Playlist original = threeTracks();
        p.setCurrentIndex(1);
        AudioItem current = p.currentItem();
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertTrue(current == p.currentItem());
            assertTrue(p.includes(original));
        }
        assertTrue(p.isAvailable(p.getCurrentIndex()));
        assertEquals(p.getCurrentIndex(), p.indexOf(current));
    }

    @Test
    public void cancelledLoadReadsNothing() throws Exception {
        Playlist p = threeTracks();
        new Playlist.LoadTask(p).save(context, "p.json");
        Playlist.LoadTask task = new Playlist.LoadTask();
        task.state = Playlist.LoadTask.LoadState.CANCELLED;
        task.load(context, "p.json");
        assertTrue(task.isCancelled());
        assertNull(task.toPlaylist(context));
    }

    private Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio500680/playlist_4";
        builder.className = Audio500680.class.getName();
        return builder.withResources(context, R.array.Audio500680_track_files, R.array.Audio500680_track_titles,
                R.array.Audio500680_track_descriptions, R.array.Audio500680_track_types).build();
    }
}
