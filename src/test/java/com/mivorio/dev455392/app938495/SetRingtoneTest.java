/*
 * Covers setting a track as ringtone, notification or alarm sound from both screens. choose hands
 * a menu item to onContextItemSelected, with the sound type as group and the track index as item
 * id. The screen then refuses with a toast, asks for a permission, or starts SetRingtoneService.
 * runService runs that service and returns the first broadcast recorded by the receiver that setUp
 * registers; results is the state both share, and runService clears it before each run. open gives
 * each screen a five-track playlist with one track of each kind of source.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// Set as ringtone / notification / alarm sound, picked in each screen's track context menu
// (group 1-3, item id = track index) and carried out by the SetRingtoneService the screen starts.
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's broadcast actions and of its RINGTONE_TYPE extra.
     */
    private static final String S = "com.mivorio.dev455392.app938495.SetRingtoneService.";
    /**
     * The port matches the MediaServer started in addressedTrackIsFetchedOrTakenFromTheCache, and
     * other tests use these addresses without a server.
     */
    private static final String URL = "http://127.0.0.1:18767/";
    private static final String[] NAMES = { "Audio500659", "Audio500680" };
    /**
     * NAMES and ASSETS are indexed by screen, and TYPES by group minus one: group 1 is ringtone, 2
     * notification and 3 alarm.
     */
    private static final String[] ASSETS = { "tone.wav", "chime.wav" };
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the result broadcasts, in the order they arrive.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Uses ScreensTest's bindings so the screens opened here can bind their services.
        ScreensTest.bindServices(app, Robolectric.buildService(AudioService.class).create().get());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the screen and hands it, as its playlist manager would, a playlist of: its own asset
    // track, an asset that is not there, a live stream, a file by address and a cached download
    private Activity open(int s) {
        Activity screen = s == 0 ? Robolectric.buildActivity(Audio500659.class).setup().get()
                : Robolectric.buildActivity(Audio500680.class).setup().get();
        // Track 0 is the screen's own asset, 1 an asset that is not there, 2 a stream, 3 a file
        // the MediaServer serves and 4 an address that only the cache can supply.
        Playlist playlist = new Playlist.PlaylistBuilder(screen.getClass().getName(), NAMES[s] + "/playlist")
                .addTracks(new String[]{ASSETS[s], "missing.wav", URL + "stream", URL + "assets/Audio500680/chime.wav", URL + "cached.wav"},
                        new String[]{"Own", "Missing", "Stream", "Fetched", "Cached"}, new String[]{"", "", "", "", ""},
                        new String[]{"asset", "asset", "stream", "url", "url"}).build();
        if (s == 0) {
            Audio500659_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio500680_PlaylistManager.setCurrentPlaylist(playlist);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.mivorio.dev455392.app938495." + NAMES[s] + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        return screen;
    }

    private static void choose(Activity screen, int group, int track) {
        // A bare menu item, with the track index as its id and the sound type as its group.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
    }

    private Intent nextRingtoneIntent() {
        Intent intent;
        // Other services' intents are skipped, and null means no SetRingtoneService was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    // Runs the started service as Android would and returns the broadcast it ends with
    private String runService() throws Exception {
        Intent intent = nextRingtoneIntent();
        // Clearing first stops a broadcast left from an earlier run from being returned.
        results.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper so
        // the broadcast gets delivered; if none arrives, get(0) throws.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return results.get(0);
    }

    private static AlertDialog dialogSaying(int message) {
        // Checks that the latest dialog shows the string resource as its message, then returns it
        // so a button can be pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    // One sound type a run, the screens taking turns
    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int t = 0; t < 3; t++) {
            // t 0 sets a ringtone on Audio500659, t 1 a notification on Audio500680 and t 2 an
            // alarm on Audio500659.
            int s = t % 2;
            choose(open(s), t + 1, 0);
            assertEquals(S + "RINGTONE_SET", runService());

            // the default of that type is a copy of the asset in the type's shared folder
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[t]);
            Cursor row = app.getContentResolver().query(sound, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(dirs[t] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(ASSETS[s], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            for (int f = 0; f < 3; f++) {
                // Only the flag for this run's sound type is 1.
                assertEquals(f == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            row.close();
            // The stored sound must match the asset byte for byte.
            assertArrayEquals(read(app.getAssets().open(NAMES[s] + "/" + ASSETS[s])),
                    read(app.getContentResolver().openInputStream(sound)));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void screensRefuseStreamsMissingStorageAndRingtonesWithoutPhone() throws Exception {
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            // Group 2, track 2 asks for a stream as the notification sound, which is refused.
            choose(screen, 2, 2);
            assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

            // With storage removed even the screen's own asset is refused, and storage is mounted
            // again right after.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(screen, 3, 0);
            assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            choose(screen, 1, 0);
            assertEquals("A ringtone can only be set on a phone", ShadowToast.getTextOfLatestToast());
            // No service may have started for the refused ringtone.
            assertNull(nextRingtoneIntent());
            // other sounds need no phone
            choose(screen, 2, 0);
            assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRingtoneIntent().getIntExtra(S + "RINGTONE_TYPE", -1));
            // The phone type is set back so the next screen starts with a phone.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void permissionFlowsEndInTheServiceOrNowhere() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            // write-settings: rationale, the system screen (request 50), then the grant
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            choose(screen, 3, 0);
            dialogSaying(R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
            shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
            // A cancelled return from the settings screen starts nothing.
            assertNull(nextRingtoneIntent());
            choose(screen, 3, 0);
            dialogSaying(R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The permission is granted before the result arrives, so the screen finds it granted
            // and starts the service.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
            assertEquals(RingtoneManager.TYPE_ALARM, nextRingtoneIntent().getIntExtra(S + "RINGTONE_TYPE", -1));

            // storage: rationale, the request with the sound's code, then denial or (on a
            // screen with no request pending) grant
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With the rationale flag on, the screen explains before it asks for the permission.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    screen = open(s);
                }
                choose(screen, 2, 0);
                dialogSaying(R.string.file_save_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                // Group 2, the notification sound, gives request code 2.
                assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
                screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{grant});
                assertEquals(grant == PackageManager.PERMISSION_GRANTED, nextRingtoneIntent() != null);
            }
            // Storage permission is restored for the next screen.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Test
    public void addressedTrackIsFetchedOrTakenFromTheCache() throws Exception {
        MediaServer server = new MediaServer(18767);
        server.start();
        try {
            Activity screen = open(0);
            // Track 3 is downloaded from the server, so the notification sound matches the
            // chime.wav asset.
            choose(screen, 2, 3);
            assertEquals(S + "RINGTONE_SET", runService());
            assertArrayEquals(read(app.getAssets().open("Audio500680/chime.wav")), read(app.getContentResolver()
                    .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));

            // the server has no cached.wav: the finished download in the screens' cache is used
            File download = new File(app.getCacheDir(), "download.wav");
            Files.write(download.toPath(), new byte[]{1, 2, 3});
            AudioCacheMap cache = new AudioCacheMap(8, null);
            // The entry maps the address to the file written above and is flagged, which the
            // existing comment describes as a finished download.
            cache.setLocalPath(URL + "cached.wav", download.getPath());
            cache.setItemFlag(URL + "cached.wav", true);
            AudioCacheService.registerCache("audio_cache.dat", cache);
            choose(screen, 2, 4);
            assertEquals(S + "RINGTONE_SET", runService());
            assertArrayEquals(new byte[]{1, 2, 3}, read(app.getContentResolver()
                    .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));
        } finally {
            server.stop();
            // Unregistering keeps the cache out of later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void unreadableTrackEndsInError() throws Exception {
        // Group 1, track 1 asks for the missing asset as the ringtone, and the service ends with
        // ERROR.
        choose(open(0), 1, 1);
        assertEquals(S + "ERROR", runService());
    }
}
