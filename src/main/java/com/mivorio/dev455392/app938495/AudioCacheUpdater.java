/*
 * Runs on IntentService's worker thread and puts itself in the foreground with the notification
 * AudioCacheSaver builds. onHandleIntent prefers the map already registered for the file and falls
 * back to readCacheFile. It then applies the three setters that mark the key as a finished
 * download, writes the file with AudioCacheSaver.write, and only then registers the map. Every
 * accepted request ends with one local broadcast named by its outcome.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the selected one. On
 * AudioCacheUpdater.action.SET_DOWNLOADED it takes the map registered under AUDIO_CACHE_FILENAME
 * (or reads that file, or starts an empty map when there is none), marks KEY as downloaded to
 * PATH, writes the file, registers the map and broadcasts AudioCacheUpdater.broadcast.SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. A failure gives ERROR and a service stopped first
 * CANCELLED, each with KEY. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev455392.app938495.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app938495.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev455392.app938495.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev455392.app938495.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev455392.app938495.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses its own notification id, so a save and an update running together each keep a
        // foreground notification instead of replacing one another's.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // Taking the registered map means the file is written from the same object others
                // already use, not from a second copy read off disk.
                AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
                if (cacheMap == null) {
                    cacheMap = readCacheFile(fileName);
                }

                // Order matters here. setLocalPath creates the record for a non-empty path; then
                // pinned is set, which isReady and trim test; then the state becomes DOWNLOADED. A
                // null or empty path creates no record, so the flag call creates it instead.
                cacheMap.setLocalPath(key, path);
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);

                // Written before registering, so a failed write leaves the registry as it was,
                // though a map taken from the registry already holds the three changes.
                AudioCacheSaver.write(this, fileName, cacheMap);
                AudioCacheService.registerCache(fileName, cacheMap);
                result = "SAVED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // Path and autoplay extras are added only on success; ERROR and CANCELLED carry just the
        // key.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The map saved in the file, or a new empty one when the file does not exist.
     */
    private AudioCacheMap readCacheFile(String fileName) throws IOException, ClassNotFoundException {
        // A missing file starts a fresh map with the service's maximum size and no delete
        // listener, so its evictions delete files without a report; other read failures propagate
        // to onHandleIntent.
        try {
            return AudioCacheLoader.read(this, fileName);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
    }
}
