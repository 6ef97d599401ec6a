/*
 * Downloads a URI to a file on the IntentService worker thread, one queued request at a time. It
 * reports each stage as a local broadcast that carries the request's extras: DOWNLOADING,
 * PROGRESS, and then DOWNLOADED, ERROR or CANCELLED. onHandleIntent checks for pending cancels and
 * then calls downloadFile, which hands a DownloadProgressListener to FileFetcher. Cancel intents
 * are handled in onStartCommand on the main thread. Each one either flags the running download
 * through the volatile fields and the listener, or waits in queuedCancels for a later request of
 * the same URI.
 */
package com.mivorio.dev455392.app938495;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * These hold the URI and timestamp of the current request. The worker thread writes them and
     * onStartCommand reads them to match cancels. They keep their values after the request ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * This is the service-wide cancel flag. Each request resets it, and it is read after the
     * download to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    // Cancels for downloads still waiting in the queue: the URI and the cancel's timestamp.
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * A new listener is made for each download. onStartCommand and onDestroy copy the cancel flag
     * into it so that FileFetcher sees the cancel.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns null when the URI or path is null, or after an IOException, which also sends ERROR.
     * If the path is a directory whose file name can't be guessed, the method throws. Otherwise it
     * returns the file.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned without DOWNLOADING or PROGRESS broadcasts, and the caller
        // then reports DOWNLOADED unless the request was cancelled.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");

        try {
            if(lock != null) {
                // The lock is not reference-counted, so the single release in finally frees it.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch(UnsupportedOperationException e) {
                    // If the device refuses the lock, the download still goes ahead without it.
                    e.printStackTrace();
                }
            }

            // A copy of the request, held for progress broadcasts. Made before DOWNLOADING is sent,
            // so a cancel that answers that broadcast reaches the listener.
            progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));

            String toFilePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(FILE_DOWNLOADER_ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcastIntent.putExtras(sourceIntent.getExtras());
            }
            broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The listener's cancelled flag reaches FileFetcher as the return value of onProgress.
            FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        }
        finally {
            // isHeld skips the release when acquire threw and no lock was taken.
            if(lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * Every broadcast first copies the request's extras and then puts these keys, so these values
     * replace any same-named extras from the request.
     */
    private static String FILE_DOWNLOADER_EXTRA_FROM_URI = "com.mivorio.dev455392.app938495.extra.FROM_URI";
    private static String FILE_DOWNLOADER_EXTRA_TO_PATH = "com.mivorio.dev455392.app938495.extra.TO_PATH";
    private static String FILE_DOWNLOADER_ACTION_DOWNLOADING = "com.mivorio.dev455392.app938495.FileDownloader.broadcast.DOWNLOADING";
    private static String FILE_DOWNLOADER_ACTION_DOWNLOADED = "com.mivorio.dev455392.app938495.FileDownloader.broadcast.DOWNLOADED";
    private static String FILE_DOWNLOADER_EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app938495.extra.ERROR_MESSAGE";
    private static String FILE_DOWNLOADER_ACTION_ERROR = "com.mivorio.dev455392.app938495.FileDownloader.broadcast.ERROR";
    private static String FILE_DOWNLOADER_EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app938495.extra.PROGRESS_BYTES";
    private static String FILE_DOWNLOADER_EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app938495.extra.TOTAL_BYTES";
    private static String FILE_DOWNLOADER_ACTION_PROGRESS = "com.mivorio.dev455392.app938495.FileDownloader.broadcast.PROGRESS";
    private static String FILE_DOWNLOADER_ACTION_CANCELLED = "com.mivorio.dev455392.app938495.FileDownloader.broadcast.CANCELLED";

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FILE_DOWNLOADER_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FILE_DOWNLOADER_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This observer belongs to a single download. It turns progress calls into PROGRESS broadcasts
     * and answers each call with its own cancelled flag.
     */
    final class DownloadProgressListener implements FileFetcher.DownloadObserver {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            // This reads the listener's own cancelled field, which hides the service field. Once
            // it is true, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FILE_DOWNLOADER_ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }
                broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_FROM_URI, this.fromUri);
                broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_PROGRESS_BYTES, progress);
                broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total, with a floor of 2 MiB. A 100 MiB total gives
            // 5,242,880 bytes, while a 10 MiB total, or a total still at 0, gives 2,097,152.
            return Math.max((int)(0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        boolean cancelled;
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both the service and the current listener are flagged, so a download still on the worker
        // thread ends as CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = cancelled;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are handled here because a cancel waiting in the queue would reach
        // onHandleIntent only after the running download had finished.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(FILE_DOWNLOADER_ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_FROM_URI);
                    long requestTimestamp = intent.getLongExtra(FILE_DOWNLOADER_EXTRA_TIMESTAMP, 0);
                    // A timestamp of 0 counts as unknown and always passes. For example, if the
                    // running request is stamped 1000, a cancel stamped 1200 counts as recent and
                    // one stamped 900 does not.
                    boolean recent = requestTimestamp == 0 || this.timestamp == 0 || requestTimestamp >= this.timestamp;
                    // A cancel with no URI stops whatever is running, and a cancel with an empty
                    // URI is dropped. A cancel for the running URI that is not recent falls
                    // through to the else branch and is queued.
                    if (fromUri == null || ((fromUri.length() > 0 && fromUri.equals(this.fromUri)) && recent)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = cancelled;
                        }
                    } else if (fromUri.length() > 0) {
                        // Any other download of the URI may still be in the queue; its turn
                        // checks this cancel.
                        queuedCancels.put(fromUri, requestTimestamp);
                    }
                }

            }
        }
        // The cancel intent still joins the queue, and onHandleIntent discards it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String FILE_DOWNLOADER_EXTRA_TIMESTAMP = "com.mivorio.dev455392.app938495.extra.TIMESTAMP";
    public static String FILE_DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev455392.app938495.FileDownloader.action.CANCEL";
    private static String FILE_DOWNLOADER_EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app938495.extra.ACCEPT_HEADER";
    private static String FILE_DOWNLOADER_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app938495.extra.UNACCEPTABLE_MIME_TYPES";
    private static String FILE_DOWNLOADER_EXTRA_OVERWRITE = "com.mivorio.dev455392.app938495.extra.OVERWRITE";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (FILE_DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // This clears any cancel left over from the previous request. The new listener made in
        // downloadFile also starts out uncancelled.
        cancelled = false;
        fromUri = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(FILE_DOWNLOADER_EXTRA_TIMESTAMP, 0);
        // A cancel that came while this request waited, under the same rule as a running one
        Long cancelTimestamp = fromUri != null ? queuedCancels.remove(fromUri) : null;
        // remove consumes the entry whether or not it applies. For example, a stored cancel
        // stamped 900 lets a request stamped 950 proceed but cancels a request stamped 800 or 0.
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FILE_DOWNLOADER_EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                FILE_DOWNLOADER_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(FILE_DOWNLOADER_EXTRA_OVERWRITE,
                true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, this.getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // This check comes before the result, so a cancel wins even when a file came back. After
        // an IOException, both ERROR and CANCELLED are sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means ERROR has already been sent.
        if (downloadedFile != null) {
            String toFilePath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(FILE_DOWNLOADER_ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(FILE_DOWNLOADER_EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
