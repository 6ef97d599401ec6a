/*
 * The retriever is opened on the background thread and readTags copies four tags into a TrackInfo.
 * release always runs before the result reaches onPostExecute and then the callback.
 */
package com.mivorio.dev455392.app938495;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file or URL and hands them to the callback (null when there are none).
 */
final class TrackInfoLoader extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https URIs go through the overload that takes request headers, here an
            // empty map; anything else is passed as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException ex) {
            // Not readable as a media file: no tags
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }

    // The tags of the retriever's source, or null when it has none
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // One present tag is enough for the object to be returned; its other fields stay null.
        if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
            return null;
        }
        return info;
    }

    /**
     * Exceptions from release are printed, not rethrown, so the finally block in doInBackground
     * cannot replace the tags already read with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
