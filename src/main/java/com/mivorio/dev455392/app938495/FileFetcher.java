/*
 * Downloads one URL to a local file in a blocking call. The response is checked (status for HTTP,
 * then MIME type) before any file is created. The body is copied in buffer-sized chunks, with
 * progress reported to an optional observer that can stop the copy. The finally block disconnects
 * and removes a partial file.
 */
package com.mivorio.dev455392.app938495;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP.
 */
public class FileFetcher {

    public interface DownloadObserver {
        void setTotalBytes(long totalBytes);

        /**
         * Called after each filled buffer with the bytes written so far. Returning true stops the
         * download.
         */
        boolean onProgress(long progress);

        int getBufferSize();
    }

    private FileFetcher() {
    }

    /**
     * Sends the accept header (when given), refuses a response whose MIME type is in
     * unacceptableMimeTypes or whose status is not 2xx with an IOException, tells the observer
     * the total (-1 when unknown) and writes the body to file. Returns the file, or null when the
     * observer stopped the download. A failed or stopped download leaves no file behind.
     */
    public static Object download(String fromUri, File file, String acceptHeader,
                                  Collection<String> unacceptableMimeTypes, DownloadObserver observer) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        // opened marks that the output file was created, and complete that the copy ran to the end
        // without being stopped; together they decide in the finally block whether the file is
        // deleted.
        boolean opened = false;
        boolean complete = false;
        boolean stopped = false;
        try {
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status > 299) {
                    throw new IOException("HTTP " + status + " for " + fromUri);
                }
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, so "text/html; charset=UTF-8" is
                // checked as "text/html", case-insensitively.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }

            long total = connection.getContentLength();
            if (observer != null) {
                observer.setTotalBytes(total);
            }

            // Without an observer the buffer is 64 KiB. The observer's size must be positive,
            // since a zero-length buffer is never filled and never sees the end of the stream.
            byte[] buffer = new byte[observer != null ? observer.getBufferSize() : 64 * 1024];
            long written = 0;
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(file);
                opened = true;
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                boolean end = false;
                while (!end && !stopped) {
                    int filled = 0;
                    // Fills the whole buffer before writing, so progress is reported per full
                    // buffer; with an 8-byte buffer and a 20-byte body the observer sees 8, 16 and
                    // 20.
                    while (filled < buffer.length) {
                        int n = in.read(buffer, filled, buffer.length - filled);
                        if (n < 0) {
                            end = true;
                            break;
                        }
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    written += filled;
                    // A final read with nothing left writes zero bytes and reports nothing. The
                    // exception is an empty body, which reports 0 once, so the observer always
                    // hears from a finished download.
                    if (observer != null && (filled > 0 || written == 0)) {
                        stopped = observer.onProgress(written);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            complete = !stopped;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            if (opened && !complete) {
                file.delete();
            }
        }

        return complete ? file : null;
    }
}
