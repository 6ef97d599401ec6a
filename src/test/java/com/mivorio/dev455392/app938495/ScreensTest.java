/*
 * Drives both player screens through Robolectric activity controllers against one real
 * AudioService, which setUp builds and binds in place of Android's binding. No playlist manager
 * runs: managerSends stores the playlist where the screen's manager keeps it and sends that
 * manager's local broadcast, so a screen has tracks only after open has done this. Intents a
 * screen starts for the service wait in the shadow application until deliver hands them over, so
 * every control tap must be followed by deliver before the service state is checked. The static
 * helpers bindServices, deliver, drain and idle are reused by SetRingtoneTest.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

// The two player screens as Android starts them, bound to the real AudioService; each screen's playlist
// manager is played by handing the screen the playlist and the broadcast the manager sends.
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Package prefix used to build action names, broadcast names and the preference file name.
     */
    private static final String P = "com.mivorio.dev455392.app938495.";
    /**
     * Tests index parallel arrays, such as expected titles and connection field names, by position
     * in this array, so its order matters.
     */
    private static final Class<?>[] SCREENS = { Audio500659.class, Audio500680.class };

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;

    @Before
    public void setUp() {
        // Storage permission and mounted storage are set before any screen opens, and every media
        // source reports a 60000 ms duration, which is why the total time reads 1:00.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is only created here; its start commands reach it later through deliver.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        bindServices(app, service);
    }

    // The screens bind the playback service and the download cache
    static void bindServices(Application app, AudioService audio) {
        // Binding returns this service's own binder, so the screens and the test work on the same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache binder is registered for this exact intent, so a screen's bind resolves only
        // if it uses the same action and component.
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheStart));
    }

    // Hands the intents started for AudioService to it, as Android would
    static void deliver(ServiceController<AudioService> controller) {
        // Idling first lets pending tasks start their intents before the queue is read.
        idle();
        Intent intent;
        // Runs until the started-service queue is empty; intents for other services are taken off
        // the queue and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Idling after each command lets the service's posted work and broadcasts settle
                // before the next intent is handed over.
                controller.withIntent(intent).startCommand(0, 1);
                idle();
            }
        }
    }

    // Runs what an IntentService was started with on its worker thread
    static void drain(IntentService service) {
        // Reaches the IntentService's worker looper through the framework field mServiceLooper and
        // runs everything queued on it.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(Class<?> screen) {
        return screen.getSimpleName();
    }

    // The screen's built-in playlist, with extra tracks as an expansion would add them
    private Playlist playlist(Class<?> screen, int extraTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Audio500659's key ends in playlist_3 and Audio500680's in playlist_4.
        builder.key = name(screen) + (screen == Audio500659.class ? "/playlist_3" : "/playlist_4");
        String prefix = name(screen) + "_track_";
        android.content.res.Resources res = app.getResources();
        // The arrays are looked up by name, screen name plus _track_files and so on, so one helper
        // serves both screens.
        builder = builder.withResources(app, res.getIdentifier(prefix + "files", "array", app.getPackageName()),
                res.getIdentifier(prefix + "titles", "array", app.getPackageName()),
                res.getIdentifier(prefix + "descriptions", "array", app.getPackageName()),
                res.getIdentifier(prefix + "types", "array", app.getPackageName()));
        builder.className = screen.getName();
        Playlist playlist = builder.build();
        if (extraTracks == 0) {
            return playlist;
        }
        // For example, with 2 built-in tracks and 3 extra, the arrays hold 5 entries, and the last
        // is .../track4.wav titled Track 4.
        String[] files = new String[playlist.size() + extraTracks];
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            boolean own = i < playlist.size();
            files[i] = own ? playlist.uriAt(i) : "http://127.0.0.1:8765/track" + i + ".wav";
            titles[i] = own ? playlist.trackAt(i).title : "Track " + i;
            descriptions[i] = "";
            // Every entry, built-in or added, is typed url and has an empty description.
            types[i] = "url";
        }
        // The new playlist keeps the built-in id and title, so the screen sees the same playlist,
        // only longer.
        return new Playlist.PlaylistBuilder(playlist.id, playlist.title).addTracks(files, titles, descriptions, types).build();
    }

    // What the screen's playlist manager does once it has the playlist: keep it and broadcast it
    private void managerSends(Class<?> screen, String broadcast, Playlist playlist) {
        // Each screen reads the static current playlist of its own manager.
        if (screen == Audio500659.class) {
            Audio500659_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio500680_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The action is prefix, screen name, .PlaylistManager.broadcast. and the event, for
        // example ...Audio500680.PlaylistManager.broadcast.PLAYLIST_LOADED.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + name(screen) + ".PlaylistManager.broadcast." + broadcast));
        // Advancing the clock by 100 ms, rather than only idling, also runs short delayed tasks
        // the screen queues in reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ActivityController<? extends MivorioActivity> open(Class<?> screen, int extraTracks) {
        @SuppressWarnings("unchecked")
        ActivityController<? extends MivorioActivity> controller =
                Robolectric.buildActivity((Class<? extends MivorioActivity>) screen).setup();
        idle();
        managerSends(screen, "PLAYLIST_LOADED", playlist(screen, extraTracks));
        return controller;
    }

    private void deliver() {
        deliver(serviceController);
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int index) {
        // Only rows that are laid out have a holder; for any other index the lookup returns null
        // and this line throws.
        return list(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static PorterDuffColorFilter tint(int color) {
        // assertEquals on a view's filter relies on the filter comparing equal by colour and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static Menu toolbarMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    // Picks an item of the toolbar's menu (or of one of its submenus) as a tap on it would
    private static void pick(Activity screen, int id) {
        // performIdentifierAction also finds items inside submenus, such as the shuffle and repeat
        // mode choices.
        toolbarMenu(screen).performIdentifierAction(id, 0);
        idle();
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each share can be read only once.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Long-presses a row and picks the item titled title in the context menu that opens
    private static void pickFromContextMenu(Activity screen, int index, String title) {
        assertTrue(row(screen, index).performLongClick());
        idle();
        // In Robolectric the context menu shows as the latest AlertDialog, and its items are
        // matched by their exact title.
        Dialog menuDialog = ShadowDialog.getLatestDialog();
        assertTrue(menuDialog.isShowing());
        ListView items = ((android.app.AlertDialog) menuDialog).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    @Test
    public void screenOpensWithTitleTracksAndTintedControls() {
        // The same two colours are expected on both screens, while s picks both the screen and its
        // toolbar title.
        int primary = ContextCompat.getColor(app, R.color.primary);
        int foreground = ContextCompat.getColor(app, R.color.toolbar_foreground);
        String[] titles = { "Audio Playlist", "Audio Collection" };
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s], 0).get();
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            assertEquals(titles[s], toolbar.getTitle().toString());
            // The row count is compared with a newly built copy of the same playlist.
            assertEquals(playlist(SCREENS[s], 0).size(), list(screen).getAdapter().getItemCount());
            TextView firstTitle = (TextView) row(screen, 0).findViewById(R.id.row_title);
            // The first row is Tone on Audio500659 and Chime on Audio500680.
            assertEquals(s == 0 ? "Tone" : "Chime", firstTitle.getText().toString());
            assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
            assertEquals(tint(foreground), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
            assertEquals(foreground, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
        }
    }

    @Test
    public void upFromSecondScreenLeadsToFirst() {
        Activity first = open(Audio500659.class, 0).get();
        // The first screen has no Up arrow, while the second has one, and choosing it starts the
        // first screen and finishes the second.
        assertNull(((Toolbar) first.findViewById(R.id.toolbar)).getNavigationIcon());

        Activity second = open(Audio500680.class, 0).get();
        assertNotNull(((Toolbar) second.findViewById(R.id.toolbar)).getNavigationIcon());
        shadowOf(second).clickMenuItem(android.R.id.home);
        assertEquals(Audio500659.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void controlsActOnServiceAndTimeBlinksWhilePaused() {
        Activity screen = open(Audio500680.class, 0).get();
        // On Audio500680, row 1 is Tone.
        row(screen, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While playback is paused the current-time view blinks, so after 500 ms of clock its
        // visibility differs from before.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, and 7000 ms is shown as 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle();
        assertEquals(7000, service.getPosition());
        assertEquals("0:07", text(screen, R.id.time_current));

        // prev from Tone lands on Chime, and next goes back to Tone.
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Chime", service.getTitle());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone", service.getTitle());
    }

    @Test
    public void shuffleAndRepeatShowTheModeAndAreKept() {
        int foreground = ContextCompat.getColor(app, R.color.toolbar_foreground);
        for (Class<?> type : SCREENS) {
            // The kept modes are cleared for each screen, so one screen's run does not show up in
            // the next.
            app.getSharedPreferences(P + "AudioActivity", 0).edit().clear().commit();
            Activity screen = open(type, 0).get();
            ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            assertFalse(tint(foreground).equals(shuffle.getColorFilter()));

            shuffle.performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(tint(foreground), shuffle.getColorFilter());
            // The first tap on repeat shows the repeat-one icon, and the menu's repeat_mode_all
            // then switches it to the repeat-all icon.
            repeat.performClick();
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

            pick(screen, R.id.repeat_mode_all);
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(tint(foreground), repeat.getColorFilter());

            // A new start of the screen shows the kept modes, in the indicators and the submenus
            Activity restarted = open(type, 0).get();
            assertEquals(tint(foreground), ((ImageView) restarted.findViewById(R.id.indicator_shuffle)).getColorFilter());
            // onPrepareOptionsMenu is called by hand so the submenu check marks are read from the
            // kept modes.
            restarted.onPrepareOptionsMenu(toolbarMenu(restarted));
            assertTrue(toolbarMenu(restarted).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(toolbarMenu(restarted).findItem(R.id.repeat_mode_all).isChecked());
            // The service holds the same repeat mode as the screen.
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

            pick(restarted, R.id.shuffle_mode_off);
            assertFalse(tint(foreground).equals(((ImageView) restarted.findViewById(R.id.indicator_shuffle)).getColorFilter()));
        }
    }

    @Test
    public void toolbarShareRefreshGotoAndStop() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type, 0).get();
            pick(screen, R.id.share);
            // Before any track plays, the shared text still begins with Listening to.
            assertTrue(sharedText().startsWith("Listening to "));

            row(screen, 1).performClick();
            deliver();
            pick(screen, R.id.share);
            // Once a track plays, the text is the title and the address after Listening to.
            assertEquals("Listening to " + service.getTitle() + " " + service.currentItem().uri, sharedText());

            // Refresh asks the manager to expand the playlist and shows the progress until it is expanded
            shadowOf(app).clearStartedServices();
            pick(screen, R.id.refresh);
            // The queue was cleared just before, so the next started service is the EXPAND
            // request.
            Intent expand = shadowOf(app).getNextStartedService();
            assertEquals(P + name(type) + ".PlaylistManager.action.EXPAND", expand.getAction());
            MenuItem refresh = toolbarMenu(screen).findItem(R.id.refresh);
            // The expanded action view is the progress shown on refresh, and it collapses when
            // PLAYLIST_EXPANDED arrives.
            assertTrue(refresh.isActionViewExpanded());
            managerSends(type, "PLAYLIST_EXPANDED", playlist(type, 3));
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(playlist(type, 3).size(), list(screen).getAdapter().getItemCount());

            pick(screen, R.id.goto_current_track);
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

            // Stop clears the service's track, empties the title and shows the play button again.
            pick(screen, R.id.stop);
            deliver();
            assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
            assertFalse(service.hasTrack());
            assertEquals("", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void longPressOpensTrackMenuThatReachesTheScreen() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type, 0).get();
            pickFromContextMenu(screen, 1, "Share");
            // Row 1 is Chime on Audio500659 and Tone on Audio500680.
            assertTrue(sharedText().startsWith("Listening to " + (type == Audio500659.class ? "Chime" : "Tone")));

            shadowOf(app).clearStartedServices();
            pickFromContextMenu(screen, 1, "Set as alarm sound");
            Intent ringtone = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
            // The alarm choice starts SetRingtoneService with TYPE_ALARM in its RINGTONE_TYPE
            // extra.
            assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

            pickFromContextMenu(screen, 0, "Track info");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    // A screen whose playback service dropped its connection lets go of the binding when it
    // stops, and binds again when it starts
    @Test
    public void lostServiceIsBoundAgainOnNextStart() {
        // The connection field names follow the SCREENS order: Audio500659 first, then
        // Audio500680.
        String[] fields = { "playbackServiceConnection", "playerConnection" };
        for (int s = 0; s < SCREENS.length; s++) {
            ActivityController<? extends MivorioActivity> controller = open(SCREENS[s], 0);
            ServiceConnection connection = ReflectionHelpers.getField(controller.get(), fields[s]);
            // Acts as if the service had dropped, which is the case that needs the unbind on stop
            // and the fresh bind on start.
            connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
            controller.pause().stop();
            assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
            controller.start();
            idle();
            assertTrue((Boolean) ReflectionHelpers.getField(controller.get(), "serviceBound"));
        }
    }

    @Test
    public void rotationKeepsListPositionPlaybackAndTrackInfo() {
        for (Class<?> type : SCREENS) {
            // Thirty added tracks make the list long enough to scroll to position 12.
            ActivityController<? extends MivorioActivity> controller = open(type, 30);
            Activity screen = controller.get();
            row(screen, 1).performClick();
            deliver();
            pickFromContextMenu(screen, 0, "Track info");
            // Two seconds of clock let the dialog's delayed work finish before its title is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            String infoTitle = text(ShadowDialog.getLatestDialog(), R.id.title_text);
            ((LinearLayoutManager) list(screen).getLayoutManager()).scrollToPositionWithOffset(12, 0);
            idle();

            controller.recreate(); // as a rotation does
            Activity rotated = controller.get();
            // The recreated screen needs the playlist again, because the test stands in for the
            // manager.
            managerSends(type, "PLAYLIST_LOADED", playlist(type, 30));
            assertTrue(rotated != screen);
            assertEquals(12, ((LinearLayoutManager) list(rotated).getLayoutManager()).findFirstVisibleItemPosition());
            // Playback carries on across the recreate because the service is the same bound
            // instance.
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
            assertEquals(service.getTitle(), text(rotated, R.id.track_title));
            // Android shows the managed track-info dialog (id 2) again; Robolectric leaves that to the test
            rotated.showDialog(2);
            assertEquals(infoTitle, text(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }
}
