/*
 * Runs one status-page fetch per task on AsyncTask's background thread. doInBackground derives the
 * page URL from the stream URL, reads the whole body and parses it into a StreamStatus, which
 * onPostExecute passes to the callback. Every failure goes through fail, which calls onError at
 * once and returns StreamStatus.none() as the task result, so onStatusLoaded still follows unless
 * the task was cancelled. Once the task is cancelled, every failure is reported as
 * ERROR_CANCELLED, whatever its cause.
 */
package com.mivorio.dev455392.app938495;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (7.html) of a live stream's server. For the stream
 * http://host:port/path the page is http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A failure is reported with the stream URL and a code through onError(), and StreamStatus.none()
 * is handed on afterwards; a cancelled fetch hands nothing.
 */
final class StreamStatusTask extends TrackInfoTask<String> {

    interface Callback {
        void onStatusLoaded(StreamStatus result);

        void onError(String url, int code);
    }

    // -1 and -3 will fail the same way next time; the screens remember the URL for them.
    static final int ERROR_NO_ANSWER = -1;
    /**
     * Callers never pass this code in; fail puts it in place of any other code while isCancelled()
     * is true.
     */
    private static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Applies separately to connecting and to each read, so a slow server can take longer than 15
     * s in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Callback callback;

    StreamStatusTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // getPort() is -1 when the stream URL names no port, and the URL constructor then uses
            // the protocol's default port; the stream's path, query and fragment are dropped.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer the stream itself instead of the page to non-browser agents
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(url, ERROR_NO_STATUS_PAGE);
            }
            StreamStatus result = parseStatusPage(readPage(connection.getInputStream()));
            if (result == null) {
                return fail(url, ERROR_NO_STATUS_PAGE);
            }
            // Checked after the network work, so a cancel that arrives during a slow read still
            // turns a good result into an error.
            return isCancelled() ? fail(url, ERROR_CANCELLED) : result;
        } catch (IOException ex) {
            // Covers malformed URLs, refused connections and timeouts alike, since all of them are
            // IOExceptions.
            return fail(url, ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onStatusLoaded((StreamStatus) result);
    }

    private StreamStatus fail(String url, int code) {
        callback.onError(url, isCancelled() ? ERROR_CANCELLED : code);
        return StreamStatus.none();
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded once at the end, so a UTF-8 character split across two
            // 1024-byte reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns null when the text is not a status page. */
    private static StreamStatus parseStatusPage(String page) {
        // Drops the html/body tags and decodes entities such as &amp; in the song title
        String text = Html.fromHtml(page).toString().trim();
        // The limit of 7 keeps commas inside the song title: a body of 12,1,40,100,9,128,A, B
        // gives the title "A, B" in fields[6].
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int online = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor takes the fields in a different order from the page: the title
            // first, then status, current, unique, peak, max and bitrate.
            return new StreamStatus(fields[6].trim(), online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
