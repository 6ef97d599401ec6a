/*
 * Runs on IntentService's worker thread, one load request at a time. onHandleIntent reads the file
 * through the static read, registers the result unless the service was stopped meanwhile, and
 * always ends with one broadcast whose action is the prefix plus the outcome. read is shared with
 * AudioCacheUpdater, which relies on its FileNotFoundException to tell a missing file from a
 * broken one.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map from the file FILENAME in the app's private files (as AudioCacheSaver
 * wrote it), registers it under that name with AudioCacheService.registerCache, then broadcasts
 * AudioCacheLoader.broadcast.LOADED. A missing file gives FILE_NOT_FOUND, an unreadable one
 * ERROR, and a service stopped first CANCELLED. Every broadcast carries FILENAME and
 * MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app938495.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app938495.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        try {
            AudioCacheMap cacheMap = read(this, fileName);
            // Checked after the read, so a stop during the read still pays for the read but leaves
            // the registry untouched.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // Example: an outcome of LOADED gives the action
        // com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent must
        // appear in a filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Carried back unchanged; this service itself does not act on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }

    // The map saved in the file of that name in the app's private files
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException for a missing file, which reaches the caller
        // untouched; closing the object stream in finally also closes the file stream.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
