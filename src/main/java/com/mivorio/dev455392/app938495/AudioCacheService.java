/*
 * Android service that holds the in-memory audio cache map for the selected cache file, starts
 * audio downloads into it and reports what happens through local broadcasts. Loading, saving,
 * recording downloads in other cache files and the transfers themselves run in separate services.
 * Each is started with an intent and answers with broadcasts, which the four inner receivers turn
 * into changes of the fields here and into this service's own broadcasts. Named maps are shared
 * through the static cacheMaps registry. Downloads keep the service in the foreground: download
 * raises activeDownloads for each request not already pending, and finishDownload lowers it and,
 * at zero, saves unsaved changes and leaves the foreground.
 */
package com.mivorio.dev455392.app938495;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Handles the saver service's results. Only a result whose FILENAME matches savingFileName
     * counts, so a late answer for an earlier save is dropped. Every matching outcome clears
     * savingFileName, which lets saveCacheFile start the next save of that name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");

                // Stamping lastSaveTime here, and only here, is what makes hasUnsavedChanges false
                // again after a successful write.
                if (currentTag != null && currentTag.equals(savingFileName)) {

                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev455392.app938495.extra.FILENAME", currentTag);

                    broadcastManager.sendBroadcast(saved);
                    savingFileName = "";

                    // If pendingLoadFileName holds a name, its load starts now that the save has
                    // ended, and the field is cleared afterwards.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");

                // A cancelled save leaves lastSaveTime untouched, so the map still counts as
                // changed and the next saveIfChanged tries again.
                if (currentTag != null && currentTag.equals(savingFileName)) {
                    broadcastCancelled(currentTag);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");

                // As with a cancel, a failed save leaves the change stamps alone, and the error is
                // forwarded with no file name.
                if (currentTag != null && currentTag.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader service's results, which come back for two kinds of request. A plain
     * load, started by loadFile, is accepted only when its name matches the current file or the
     * name in progress. A merge-and-delete load, started by mergeAndDelete, carries
     * MERGE_AND_DELETE and is folded into the current map by removeMergedCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");

                if (currentTag != null && currentTag.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.MERGE_AND_DELETE", false);

                    // A merged cache counts as a change, so lastChangeTime is stamped and the
                    // merged map is written by the next saveIfChanged.
                    if (mergeAndDelete) {
                        if (removeMergedCache(currentTag)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(currentTag);
                        }

                    } else if (currentTag.equals(currentFileName)) {

                        // The loader's map is looked up by name, and the items held in memory so
                        // far are merged into it. If no map is registered under the name,
                        // setCurrentFile makes an empty one and calls loadFile, which does nothing
                        // here because loadingFileName still equals this tag.
                        setCurrentFile(currentTag, true);

                        if (currentTag.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Marking a change after the merge makes the combined map count as
                        // unsaved, so it is written when downloads finish or the service is
                        // destroyed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(currentTag);
                        loadingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");

                if (currentTag != null && currentTag.equals(loadingFileName)) {
                    broadcastCancelled(currentTag);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.MERGE_AND_DELETE", false);

                // A merge source that does not exist is recorded in SharedPreferences, so
                // mergeAndDelete will not ask the loader for that name again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, currentTag);
                } else if (currentTag != null && currentTag.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are dropped without any broadcast. Only the
                // plain load in progress reports a generic error.
                if (!mergeAndDelete && currentTag != null && currentTag.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which FileDownloaderReceiver starts to record a
     * finished download in a cache file other than the selected one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.KEY");

                if (currentKey != null && currentKey.length() > 0) {

                    String localPath = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", false);

                    // The autoplay PendingIntent is fired before DOWNLOADED is broadcast. A
                    // PendingIntent already cancelled by its owner is skipped without error.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // The foreground count is lowered only for keys this service is still
                    // tracking. For other keys only the DOWNLOADED broadcast is sent, so
                    // activeDownloads is left as it was.
                    if (isPendingDownload(currentKey)) {
                        removePendingDownload(currentKey);
                        broadcastDownloaded(currentKey, localPath);
                        finishDownload();

                    } else {
                        broadcastDownloaded(currentKey, localPath);
                    }
                }
            } else if ("com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.KEY");

                // A cancel or error for an untracked key changes nothing. For a tracked key the
                // pending entry is released and the foreground count lowered.
                if (currentKey != null && currentKey.length() > 0) {
                    if (isPendingDownload(currentKey)) {
                        removePendingDownload(currentKey);
                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.KEY");

                if (currentKey != null && currentKey.length() > 0) {
                    if (isPendingDownload(currentKey)) {
                        removePendingDownload(currentKey);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the file downloader's broadcasts. AUDIO_CACHE_FILENAME names the cache file that was
     * selected when the download started. isCurrentCache is true when that is still the selected
     * file. Otherwise an event is applied to the current map only if the map already reports the
     * key as downloaded through isDownloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String currentTag = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started under file "a" reports after the user has selected
            // "b". isCurrentCache is false here, and the map for "b" is touched only if it already
            // knows the key.
            boolean isCurrentCache = (currentTag != null && currentTag.equals(currentFileName));

            if ("com.mivorio.dev455392.app938495.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");

                if (currentKey != null && currentKey.length() > 0
                        && (isCurrentCache || currentCache.isDownloaded(currentKey))) {

                    String localPath = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.TO_PATH");

                    // The key is added to pendingDownloads here too, so a download this service
                    // did not start itself still lowers the foreground count when it ends.
                    currentCache.setItemStatus(currentKey, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(currentKey);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", currentKey);
                    broadcast.putExtra("com.mivorio.dev455392.app938495.extra.TO_PATH", localPath);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev455392.app938495.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");

                if (currentKey != null && currentKey.length() > 0) {

                    if (isCurrentCache || currentCache.isDownloaded(currentKey)) {
                        String localPath = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.TO_PATH");

                        // The flag is set before the DOWNLOADED status, so the status listener's
                        // broadcast already sees the item flagged.
                        currentCache.setItemFlag(currentKey, true);
                        currentCache.setItemStatus(currentKey, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // hasDownload must be read before removePendingDownload empties the entry.
                        // Downloads for the current file always count, and finishDownload clamps
                        // the counter at zero when more ends arrive than starts.
                        boolean hasDownload = isCurrentCache || isPendingDownload(currentKey);
                        removePendingDownload(currentKey);

                        broadcastDownloaded(currentKey, localPath);

                        if (hasDownload) {
                            finishDownload();
                        }
                    }

                    // When the download belongs to a different cache file, the updater service
                    // records it in that file. Its SAVED answer arrives in
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {

                        String localPath = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.TO_PATH");

                        startUpdaterDownload(currentTag, currentKey, localPath, intent);
                    }

                }

            } else if ("com.mivorio.dev455392.app938495.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");

                if (currentKey != null && currentKey.length() > 0) {

                    if (isCurrentCache || currentCache.isDownloaded(currentKey)) {

                        // Missing byte counts default to 0. The casts to int keep only the low 32
                        // bits, so a size above 2147483647 bytes wraps.
                        long progress = intent.getLongExtra("com.mivorio.dev455392.app938495.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev455392.app938495.extra.TOTAL_BYTES", 0L);

                        String localPath = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.TO_PATH");
                        String filename = (localPath != null? fileNameOf(localPath) : "");

                        // The shared builder is changed in place and rebuilt each time, so the
                        // last file name stays on it until download resets the text to empty.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false).build();

                        // The same notification id as startForeground is used, so this replaces
                        // the foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.mivorio.dev455392.app938495.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");

                if (currentKey != null && currentKey.length() > 0) {

                    if (isCurrentCache || currentCache.isDownloaded(currentKey)) {

                        // The CANCELLED status goes through the map's status listener, which
                        // broadcasts STATUS_CHANGE. No separate cancel broadcast is sent here.
                        currentCache.setItemStatus(currentKey, CacheItem.CacheState.CANCELLED);

                        if (isCurrentCache || isPendingDownload(currentKey)) {
                            removePendingDownload(currentKey);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app938495.FileDownloader.broadcast.ERROR".equals(action)) {

                String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");

                if (currentKey != null && currentKey.length() > 0) {

                    if (isCurrentCache || currentCache.isDownloaded(currentKey)) {

                        currentCache.setItemStatus(currentKey, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.ERROR_MESSAGE");

                        // The downloader's message travels in ERROR_MESSAGE and the URI in FILE, as
                        // in broadcastErrorMessage.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev455392.app938495.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.mivorio.dev455392.app938495.extra.FILE", currentKey);
                            broadcastManager.sendBroadcast(error);

                        } else {

                            broadcastError();
                        }

                        if (isCurrentCache || isPendingDownload(currentKey)) {
                            removePendingDownload(currentKey);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registry of loaded maps by cache file name. It is static, so it is shared with any code that
     * calls registerCache or getCache, and it is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty string means no cache file is selected yet. selectFile then merges the in-memory
     * map into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the load in progress. loadFile refuses to start the same name twice while it is set,
     * and the loader receiver clears it.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress. saveCacheFile refuses to start the same name twice while it is
     * set, and every matching saver result clears it.
     */
    private String savingFileName;
    private String pendingLoadFileName = "";
    /**
     * Times from System.currentTimeMillis of the last confirmed save and the last change. The map
     * counts as unsaved only while lastChangeTime is strictly greater.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys whose transfer this service is waiting on. The set is null rather than empty once the
     * last key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of outstanding foreground holds. startForegroundNotification raises it, and
     * finishDownload lowers it and never lets it go below zero.
     */
    private int activeDownloads;

    /**
     * Reports deletions the map performs itself. The outcome flag picks between a DELETED
     * broadcast and an ERROR broadcast with a readable message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * MAX_CACHE_SIZE is a compile-time constant, so it already holds 1024 when this instance field
     * is set up, even though it is declared further down.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

    /**
     * Attached to every map that becomes current. Any item status change stamps lastChangeTime, so
     * a status change alone is enough to make the map count as unsaved. It also broadcasts
     * STATUS_CHANGE with the enum name, and then tells listener when one is set.
     */
    private CacheHandle.CacheStatusListener statusListener = new CacheHandle.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {

            lastChangeTime = System.currentTimeMillis();

            Intent statusChanged = new Intent();
            statusChanged.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.STATUS_CHANGE");
            statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
            statusChanged.putExtra("com.mivorio.dev455392.app938495.extra.STATUS", cacheState.name());
            statusChanged.putExtra("com.mivorio.dev455392.app938495.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(statusChanged);

            if (listener != null) {
                listener.onStatusChanged(fromUri, cacheState);
            }
        }
    };

    private CacheHandle.CacheStatusListener listener;
    LocalBroadcastManager broadcastManager;

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Stores a flag in a private preferences file named after this class, under "notfound_" plus
     * the cache name, for example "notfound_songs". Empty or null names are skipped. apply()
     * writes the value to disk asynchronously.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. It is false for null or empty names and for names
     * never marked.
     */
    private static boolean isNotFound(Context context, String cacheName) {
        boolean notFound = false;
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + cacheName, false);
            }
        }

        return notFound;
    }

    /**
     * Every call must be matched by one finishDownload. Repeated startForeground calls with the
     * same id only update the single notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++ activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing unless the cache name, key and path are all non-empty. The downloader's extras
     * are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater, and then the three
     * explicit extras replace any values of the same name.
     */
    private void startUpdaterDownload(String cacheName, String currentKey, String localPath, Intent broadcast) {

        if (cacheName != null && !cacheName.isEmpty()
                && currentKey != null && !currentKey.isEmpty()
                && localPath != null && !localPath.isEmpty()) {

            Intent updaterIntent = new Intent("com.mivorio.dev455392.app938495.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (broadcast != null) {
                updaterIntent.putExtras(broadcast.getExtras());
            }

            updaterIntent.putExtra("com.mivorio.dev455392.app938495.extra.AUDIO_CACHE_FILENAME", cacheName);
            updaterIntent.putExtra("com.mivorio.dev455392.app938495.extra.KEY", currentKey);
            updaterIntent.putExtra("com.mivorio.dev455392.app938495.extra.PATH", localPath);

            // The updater is started as a foreground service so it can run while the app is in the
            // background on newer Android versions.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Keeps the text after the last separator. Forward slashes are tried first:
     * "/music/a/song.mp3" gives "song.mp3". Only when there is none are backslashes used:
     * "x\\y.mp3" gives "y.mp3". A path with neither is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {

        if (path == null) {
            return "";
        }

        int pos = path.lastIndexOf('/');

        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }

        if (pos >= 0) {
            ++ pos;
            path = path.substring(pos);
        }

        return path;
    }

    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Passing a null map removes the name from the registry. Null or empty names are ignored.
     */
    public static void registerCache(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheName, cacheMap);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name is unknown.
     */
    public static AudioCacheMap getCache(String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheName);
        }

        return null;
    }

    private void saveCacheFor(String cacheName) {
        saveCacheFile(cacheName, currentCache);
    }

    /**
     * The map is registered under the name before the saver starts, because the saver intent
     * carries only the name in FILENAME. A second request for a name already being saved is
     * dropped, not queued.
     */
    private void saveCacheFile(String cacheName, AudioCacheMap cacheMap) {

        if (cacheName != null && cacheName.length() > 0 && cacheMap != null && !cacheName.equals(savingFileName)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheName, cacheMap);
            save.putExtra("com.mivorio.dev455392.app938495.extra.FILENAME", cacheName);
            savingFileName = cacheName;
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * If the name has a registered map, that map is reused with this service's listeners attached.
     * With mergeCurrent set, the outgoing in-memory map is merged into it first. If the name has
     * no map, a fresh empty map replaces currentCache and loadFile is asked to fill it. In both
     * cases currentFileName changes at once, before any load completes.
     */
    private void setCurrentFile(String fileName, boolean mergeCurrent) {

        AudioCacheMap cacheMap = getCache(fileName);

        if (cacheMap == null) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusListener;

            registerCache(fileName, currentCache);

            loadFile(fileName);

        } else {

            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if (mergeCurrent && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }

            currentCache = cacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * Folds a map loaded for merging into the current file. The loaded map absorbs currentCache
     * and then becomes currentCache under currentFileName. Its source file is deleted from the
     * app's private files, and the name is marked not found and unregistered. For example, with
     * "b" selected and "a" merged, the map loaded as "a" ends up registered as "b". It returns
     * false when the name is empty, is the current file, or has no registered map.
     */
    private boolean removeMergedCache(String currentTag) {
        if (currentTag == null || currentTag.length() == 0 || currentTag.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap cacheMap = getCache(currentTag);

        if (cacheMap != null) {

            if (cacheMap != null) {

                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = statusListener;

                if (cacheMap != currentCache && currentCache != null) {
                    cacheMap.merge(currentCache);
                }

                currentCache = cacheMap;
                registerCache(currentFileName, currentCache);
            }

            File cacheFile = getFileStreamPath(currentTag);
            String cachePath = cacheFile.getAbsolutePath();

            // The delete runs in the background and its outcome is ignored. The not-found mark
            // below keeps the name from being merged twice even if the file remains.
            if (cacheFile.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean result) {
                        // The result of deleting the merged cache file is ignored
                    }
                }).execute(cachePath);
            }

            markNotFound(this, currentTag);

            registerCache(currentTag, null);

            return true;
        }

        return false;
    }

    /**
     * Saves under the current file name only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            saveCacheFor(currentFileName);
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Registers the current map under its name and starts a save whether or not it changed.
     * selectFile calls this before switching files.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveCacheFor(currentFileName);
    }

    /**
     * A null tag throws at tag.length(). Selecting the file that is already current does nothing.
     * With no file selected yet, the items gathered so far are merged into the chosen file.
     * Otherwise the current file is saved and the new one is taken without merging.
     */
    public final void selectFile(String tag) {

        if (tag.length() > 0) {

            if (currentCache != null) {

                if (tag.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {

                    // No cache file selected yet, so the current cache is merged into the new one
                    setCurrentFile(tag, true);
                    return;
                }

                persistCurrent();
            }

            setCurrentFile(tag, false);
        }
    }

    /**
     * A second call for the name already loading is ignored. The loader is started as a plain
     * service, unlike the saver, which is started with startForegroundService.
     */
    final void loadFile(String cacheName) {

        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFileName)) {

            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.mivorio.dev455392.app938495.extra.FILENAME", cacheName);
            loadingFileName = cacheName;
            startService(load);

            if (cacheName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file for merging. The result comes back to
     * AudioCacheLoaderReceiver with MERGE_AND_DELETE set. Names marked not found and the current
     * file are skipped, and a null tag throws at length().
     */
    public final void mergeAndDelete(String currentTag) {
        if (currentTag.length() > 0 && !isNotFound(this, currentTag) && !currentTag.equals(currentFileName)) {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.mivorio.dev455392.app938495.extra.FILENAME", currentTag);
            load.putExtra("com.mivorio.dev455392.app938495.extra.MERGE_AND_DELETE", true);
            startService(load);
        }
    }

    /**
     * Built once and then reused. Later callers change its text and progress in place, so every
     * notification shares the title, icon and channel set here.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created lazily here, and removePendingDownload drops it again when it becomes
     * empty.
     */
    private void addPendingDownload(String keyFromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(keyFromUri);
    }

    private void removePendingDownload(String keyFromUri) {

        if (pendingDownloads != null) {
            pendingDownloads.remove(keyFromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * When the last outstanding download ends, unsaved changes are saved before
     * stopForeground(true) removes the notification. For example, one download raises the count
     * from 0 to 1, and its DOWNLOADED event brings it back to 0, which triggers the save.
     */
    private void finishDownload() {
        -- activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String keyFromUri) {
        return download(keyFromUri, false, false, null);
    }

    final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to the current file name when FILENAME is missing or empty. The intent must not be
     * null, and its action must be set.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app938495.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev455392.app938495.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            // Without it, the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFor(cacheName);
            }

        } else if (action.equals("com.mivorio.dev455392.app938495.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FILENAME");

            if ((cacheName == null || cacheName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheName = currentFileName;
            }

            loadFile(cacheName);

        } else if (action.equals("com.mivorio.dev455392.app938495.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev455392.app938495.AudioCache.action.DOWNLOAD")) {

            String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT");

            download(currentKey, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev455392.app938495.AudioCache.action.DELETE")) {

            String currentKey = intent.getStringExtra("com.mivorio.dev455392.app938495.extra.FROM_URI");

            deleteCachedFile(currentKey);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * A key already pending returns true with no other effect. Every other call first enters the
     * foreground and raises activeDownloads. Each early exit, and the already-cached path, leaves
     * the key out of pendingDownloads, so the check at the end calls finishDownload right away.
     * Only a real enqueue keeps the hold until a downloader or updater result ends it. The return
     * value is true when the key was enqueued or found already cached.
     */
    public final boolean download(String currentKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(currentKey)) {
            // Already being downloaded
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        boolean enqueued = false;

        do {
            if (currentCache == null) {
                break;
            }

            if (currentKey == null || currentKey.length() <= 0) {
                break;
            }

            // Setting overwrite skips the cache check, so the file is fetched again even if the
            // map reports it ready.
            boolean isCached = overwrite? false : currentCache.isReady(currentKey);

            if (isCached) {
                String localPath = currentCache.getFilePath(currentKey);
                File cacheFile = new File(localPath);

                // A ready item whose file is gone from disk falls through and is downloaded again.
                if (cacheFile.exists()) {
                    // Already in cache folder, set state to ready
                    currentCache.setItemStatus(currentKey, CacheItem.CacheState.READY);
                    enqueued = true;

                    broadcastAlreadyInCache(currentKey, localPath);
                    break;
                }
            }

            // When caching is disabled, uncached keys are not fetched and the call returns false.
            if (!CacheSettings.isEnabled()) {
                break;
            }

            currentCache.setItemStatus(currentKey, CacheItem.CacheState.QUEUED);

            File cacheFolder = new File(currentCache.getCachePath());
            cacheFolder.mkdirs();

            // createFilePath runs before the intent is built, and the path stored with
            // setLocalPath is the one getFilePath returns for TO_PATH.
            String localPath = currentCache.createFilePath(currentKey);
            currentCache.setLocalPath(currentKey, localPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", currentKey);
            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.TO_PATH", currentCache.getFilePath(currentKey));
            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY", autoplay);
            // The file name of the current cache travels with the download, so
            // FileDownloaderReceiver can tell whether the result still belongs to the selected
            // file.
            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev455392.app938495.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(downloadIntent);

            // The key is added after startService. The check below then finds it pending and
            // leaves the foreground hold in place.
            addPendingDownload(currentKey);

            enqueued = true;

        } while (false);

        if (!isPendingDownload(currentKey)) {
            finishDownload();
        }

        return enqueued;
    }

    /**
     * Returns true when the request is accepted, not when the file is actually gone. The delete
     * itself finishes later in the callback. The cache must be enabled and the item ready, or
     * nothing happens. If the item has an empty path, it is still accepted but nothing changes.
     */
    public final boolean deleteCachedFile(String currentKey) {

        boolean accepted = false;

        do {
            if (currentCache == null) {
                break;
            }

            if (currentKey == null || currentKey.length() <= 0) {
                break;
            }

            if (!CacheSettings.isEnabled()) {
                break;
            }

            if (!currentCache.isReady(currentKey)) {
                break;
            }

            final String localPath = currentCache.getFilePath(currentKey);

            if (localPath != null && localPath.length() > 0) {

                File cacheFile = new File(localPath);

                if (cacheFile.exists()) {

                    // The callback updates the map the delete started in, which stays reachable
                    // after another file is selected or the service is destroyed.
                    final AudioCacheMap cache = currentCache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            if (result) {
                                cache.setItemFlag(currentKey, false);
                                cache.setItemStatus(currentKey, CacheItem.CacheState.READY);
                                broadcastDeleted(currentKey, localPath);

                            } else {

                                broadcastErrorMessage(currentKey, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    }).execute(localPath);

                } else {
                    currentCache.setItemFlag(currentKey, false);
                    currentCache.setItemStatus(currentKey, CacheItem.CacheState.READY);
                }
            }

            accepted = true;

        } while (false);

        return accepted;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast from this service, and every receiver below, uses the app-local
        // broadcast manager, so none of this traffic leaves the process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is null or the shared EMPTY instance, so the listener
        // attached below never lands on EMPTY.
        if (currentCache == null) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        } else if (currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        }

        currentCache.statusListener = statusListener;

        // Each receiver is registered only if it does not exist yet. Registering the saver and
        // loader receivers also resets the matching in-progress name, so no stale name blocks the
        // first save or load.
        if (downloaderReceiver == null) {

            // Add listeners
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev455392.app938495.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app938495.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app938495.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app938495.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            // Add listeners
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            // Add listeners
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            // Add listeners
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app938495.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered and their in-progress names cleared before saveIfChanged.
        // Because savingFileName is empty, saveCacheFile does not skip the final save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached from the map, which can stay reachable through cacheMaps, so
        // it stops calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    /**
     * These accessors return a neutral default while currentCache is null, which is the case after
     * onDestroy.
     */
    public final String getCachePath() {

        return currentCache != null? currentCache.getCachePath() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {

        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {

        return currentCache != null ? currentCache.isDownloaded(fromUri) : false;
    }

    public final boolean isReady(String fromUri) {

        return currentCache != null ? currentCache.isReady(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {

        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {

        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    /**
     * These setters change the current map only. They do nothing while currentCache is null.
     */
    public final void setItemIntStatus(String key, int value, CacheItem.CacheState newStatus) {
        if (currentCache != null) {

            currentCache.setItemIntStatus(key, value, newStatus);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState newStatus) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, newStatus);
        }
    }

    public final void setItemInt(String key, int value) {
        if (currentCache != null) {
            currentCache.setItemInt(key, value);
        }
    }

    public final void setItemFlag(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, value);
        }
    }

    /**
     * A cancel is sent only for items that are QUEUED or DOWNLOADING. If the downloader answers
     * with CANCELLED, FileDownloaderReceiver marks the item and releases the foreground hold.
     */
    public final void cancelDownload(String fromUri) {

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getItemStatus(fromUri);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev455392.app938495.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev455392.app938495.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(downloadIntent);
            }
        }
    }

    final void broadcastLoaded(String currentTag) {
        Intent loaded = new Intent();
        loaded.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.mivorio.dev455392.app938495.extra.FILENAME", currentTag);
        broadcastManager.sendBroadcast(loaded);
    }

    /**
     * A generic error: the FILE extra is empty and there is no ERROR_MESSAGE, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev455392.app938495.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev455392.app938495.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.mivorio.dev455392.app938495.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(error);
    }

    final void broadcastCancelled(String currentTag) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.mivorio.dev455392.app938495.extra.FILENAME", currentTag);
        broadcastManager.sendBroadcast(cancelled);
    }

    final void broadcastDeleted(String fromUri, String localPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", fromUri);
        deleted.putExtra("com.mivorio.dev455392.app938495.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(deleted);
    }

    final void broadcastDownloaded(String fromUri, String localPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.mivorio.dev455392.app938495.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    final void broadcastAlreadyInCache(String fromUri, String localPath) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("com.mivorio.dev455392.app938495.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.mivorio.dev455392.app938495.extra.FROM_URI", fromUri);
        alreadyInCache.putExtra("com.mivorio.dev455392.app938495.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(alreadyInCache);
    }

    /**
     * Null-safe: false for a null key and while the set is null, meaning nothing is pending.
     */
    final boolean isPendingDownload(String keyFromUri) {
        return (pendingDownloads != null && keyFromUri != null && pendingDownloads.contains(keyFromUri));
    }
}
