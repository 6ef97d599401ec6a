/*
 * Runs on IntentService's single worker thread, one start intent at a time. onStartCommand first
 * puts the service in the foreground, then passes the intent on to onHandleIntent, which looks up
 * the registered map, writes it with write and reports the outcome by a local broadcast. write and
 * savingNotification are static, so AudioCacheUpdater reuses them.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to the file of
 * that name in the app's private files, then broadcasts AudioCacheSaver.broadcast.SAVED, ERROR
 * (nothing registered, or the write failed) or CANCELLED (the service was stopped first), each
 * with FILENAME. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app938495.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy on the main thread and read on the worker thread; volatile makes the write
     * visible there.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs on every start, before super queues the intent for the worker thread.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up before the cancel check; a fileName with nothing registered leaves result at
        // ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);

        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    // The notification of a service that saves a cache file in the foreground
    static Notification savingNotification(Context context) {
        // Uses the application context and the cache channel. The notification is ongoing, so the
        // user cannot swipe it away while the save runs, and it shows no time.
        return new NotificationCompat.Builder(context.getApplicationContext(), AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    // Writes the map to the file of that name in the app's private files
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so the file holds only the latest
        // map.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE));
        try {
            // writeObject runs AudioCacheMap's own writeObject, which holds the map's lock for the
            // whole write.
            out.writeObject(cacheMap);
        } finally {
            out.close();
        }
    }
}
