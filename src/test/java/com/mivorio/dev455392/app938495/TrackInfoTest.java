package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** "Track info" from a screen's track context menu: progress dialog 3, the fetch, dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        server = new MediaServer(8765);
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScreensTest.bindServices(RuntimeEnvironment.getApplication(), Robolectric.buildService(AudioService.class).create().get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Opens the screen and lets its playlist manager load and expand its playlist.
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<IntentService> type = (Class<IntentService>) ReflectionHelpers.loadClass(
                        getClass().getClassLoader(), started.getComponent().getClassName());
                ScreensTest.drain(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return activity;
    }

    private static void trackInfo(Activity activity, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // The user closes dialog 2. Robolectric's showDialog prepares only a newly created dialog (Android
    // prepares it on every show), so the closed one is removed for the next show to fill its views.
    private static void close(Activity activity, Dialog dialog) {
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        activity.removeDialog(2);
    }

    private static Dialog shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof ProgressDialog);
        return dialog;
    }

    // Job 1
    @Test
    public void streamShowsItsStatusPageAndAFailedStatusPageIsNotAskedAgain() throws Exception {
        Audio500659 activity = open(Audio500659.class);
        server.setSongTitle("Band - Song, Part 2");
        InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream();
        try {
            listener.read();
            trackInfo(activity, 2);
        } finally {
            listener.close();
        }
        Dialog dialog = shownTrackInfo();
        assertEquals("Test Stream\n\nBand - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (unique: 1)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        close(activity, dialog);

        server.stop();
        trackInfo(activity, 2);
        assertEquals("http://127.0.0.1:8765/stream", activity.lastBadStreamUrl);
        dialog = shownTrackInfo();
        assertEquals("Test Stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Live stream from the media server", text(dialog, R.id.description_text));
        close(activity, dialog);

        RoboMenuItem again = new RoboMenuItem(2);
        again.setGroupId(6);
        activity.onContextItemSelected(again);
        assertNull(activity.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test Stream", text(shownTrackInfo(), R.id.title_text));
        server.start();
    }

    // Job 2
    @Test
    public void filesShowTheirTagsBlanksWithoutTagsAndTitleOnlyWhenUnreadable() {
        Audio500680 activity = open(Audio500680.class);
        trackInfo(activity, 0);    // chime.wav, an asset without tags
        Dialog dialog = shownTrackInfo();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A short chime shipped with the app", text(dialog, R.id.description_text));
        close(activity, dialog);

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", "http://127.0.0.1:8765/assets/Audio500659/tone.wav"}) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        for (int track = 0; track < 2; track++) {
            trackInfo(activity, track);
            dialog = shownTrackInfo();
            assertEquals(track == 0 ? "Chime" : "Tone", text(dialog, R.id.title_text));
            assertEquals("Maker", text(dialog, R.id.artist_text));
            assertEquals("Sounds", text(dialog, R.id.album_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            close(activity, dialog);
        }
        assertNull(activity.trackInfoTask);
        assertNull(activity.trackInfoItem);

        // The manager hands over a playlist whose asset is missing
        Audio500680_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audio500680.class.getName(), "Audio500680/playlist_4")
                .addTracks(new String[]{"gone.wav"}, new String[]{"Gone"}, new String[]{"Lost asset"}, new String[]{"asset"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.mivorio.dev455392.app938495.Audio500680.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        trackInfo(activity, 0);
        dialog = shownTrackInfo();
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Lost asset", text(dialog, R.id.description_text));
    }

    // Job 2: nothing pending when the progress dialog comes up
    @Test
    public void noPendingItemClosesTheProgressDialogWithAToast() {
        Audio500659 activity = open(Audio500659.class);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    // Job 3
    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Audio500659 activity = open(Audio500659.class);
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(activity, 1);
        TrackInfoTask task = activity.trackInfoTask;
        assertNotNull(task);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        for (Runnable fetch : held) {
            fetch.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // Job 4
    @Test
    public void siblingScreensCallbacksFillAndShowTheirDialog() {
        AudioItem item = new AudioItem("Song", "About the song", "http://127.0.0.1:8765/stream", AudioItem.Source.STREAM);
        TrackInfo tags = new TrackInfo();
        tags.artist = "Singer";
        tags.album = "Record";
        tags.year = "1999";
        tags.genre = "Jazz";
        StreamStatus status = new StreamStatus("Now On", 1, 2, 3, 4, 5, 64);

        Audio500602 a602 = Robolectric.buildActivity(Audio500602.class).setup().get();
        new Audio500602TrackTagsCallback(a602, item).onTrackInfo(tags);
        Dialog dialog = shownTrackInfo();
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("Jazz", text(dialog, R.id.year_text));
        assertEquals("Genre", ((TextView) dialog.findViewById(R.id.year_heading)).getText().toString());
        new Audio500602StreamStatusCallback(a602, item).onStatusLoaded(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song\n\nNow On", text(shownTrackInfo(), R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));

        Audio500652 a652 = Robolectric.buildActivity(Audio500652.class).setup().get();
        new Audio500652TrackTagsCallback(a652, item).onTrackInfo(tags);
        assertEquals("1999", text(shownTrackInfo(), R.id.year_text));
        new Audio500652StreamStatusCallback(a652, item).onStatusLoaded(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(shownTrackInfo(), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 2 (unique: 3)"));

        Audio500654 a654 = Robolectric.buildActivity(Audio500654.class).setup().get();
        new Audio500654PlainTrackInfo(a654, item).run();
        dialog = shownTrackInfo();
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("About the song", text(dialog, R.id.description_text));
        new Audio500654TrackTagsCallback(a654, item).onTrackInfo(tags);
        assertEquals("Record", text(shownTrackInfo(), R.id.album_text));
    }
}
