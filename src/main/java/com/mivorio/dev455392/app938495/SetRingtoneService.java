/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and calls copyTrack, which builds the media-store columns, gets a source stream from openTrack
 * and writes it through copy by one of two paths chosen by API level. The resulting content URI
 * then becomes the default for the type. copy closes the output stream and copyTrack closes the
 * input, so both are released whether or not the copy succeeds.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The screens
 * start it with the extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder)
 * and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 *
 * The track is copied into the shared folder for that kind of sound (from the app's assets, from
 * the download cache when it holds the whole file, or else from its address), registered with the
 * media store as that kind of sound and set as the default with RingtoneManager. The local
 * broadcast RINGTONE_SET reports success and ERROR a failure.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent ends here without sending either broadcast.
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev455392.app938495.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev455392.app938495.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra is treated as a ringtone.
        int ringtoneType = intent.getIntExtra("com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // done stays false when the item or its uri is missing, when the media store returns no
        // URI, or when any IOException or RuntimeException escapes, so each of these paths
        // broadcasts ERROR.
        boolean done = false;
        if (item != null && item.uri != null) {
            try {
                Uri soundUri = copyTrack(item, folder, ringtoneType);
                if (soundUri != null) {
                    // Writing the system default can throw SecurityException, which is a
                    // RuntimeException and so also ends in the ERROR broadcast.
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                    done = true;
                }
            } catch (IOException | RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        Intent result = new Intent(done ? "com.mivorio.dev455392.app938495.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev455392.app938495.SetRingtoneService.ERROR");
        // LocalBroadcastManager matches filters like the system does, so a receiver's filter must
        // list CATEGORY_DEFAULT to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder for the sound type, keeping its file name, and adds
     * it to the media store as that kind of sound. Returns its content URI, or null when the media
     * store refused it. Before Android 10 the file is written into the folder and registered by
     * its path; from Android 10 on the media store creates the file in that folder and the track
     * is written through it.
     */
    private Uri copyTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory = folderFor(ringtoneType);
        // For example, a uri of "sounds/bell.mp3" gives "bell.mp3", which serves as both the file
        // name and the display name; its extension "mp3" is what the MIME lookup below uses.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // An unknown extension leaves the MIME column unset.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag matching the type is true. An unrecognised type still gets the ringtones
        // folder from folderFor, but all three flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The source is opened before either branch so that the finally below closes it on every
        // path, including a refused insert.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert skips the copy and returns null, which onHandleIntent reports
                // as ERROR.
                if (soundUri != null) {
                    copy(in, resolver.openOutputStream(soundUri));
                }
                return soundUri;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also returns false when the folder already exists, so its result is not
            // checked. A folder that cannot be made shows up as an IOException from the
            // FileOutputStream.
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten, since FileOutputStream
            // truncates it.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // DATA and SIZE are added only after the copy, so the size is that of the written
            // file.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    /**
     * Closes only the output; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end and may fill less than the buffer, so only count bytes
            // are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                // With folder "pl1" and uri "bell.mp3", the asset path becomes "pl1/bell.mp3"; a
                // null or empty folder leaves the uri relative to the asset root.
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }

        // A finished download in the screens' cache is copied instead of fetched again.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // With no cache, an unfinished entry, or a file deleted since, this falls through to
        // fetching the address.
        if (cache != null && cache.isReady(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // The fetch blocks this worker thread, not the UI thread.
        return new URL(item.uri).openStream();
    }

    private static String folderFor(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other value, including TYPE_RINGTONE itself, maps to the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
