/*
 * Reads tags from the bytes of a packed asset in doInBackground and passes the result, or null, to
 * the callback in onPostExecute. The retriever is released and the descriptor closed in a finally
 * block on every path, so the descriptor handed to the task is closed here.
 */
package com.mivorio.dev455392.app938495;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets and hands them to the callback (null when
 * there are none). The descriptor is closed when done.
 */
final class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep reading inside the asset's own bytes within the file the
            // descriptor opens; for example, start 4096 and length 200000 reads bytes 4096 to
            // 204095.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfoLoader.readTags(retriever);
        } catch (RuntimeException ex) {
            // Not readable as a media file: no tags
            return null;
        } finally {
            TrackInfoLoader.release(retriever);
            try {
                afd.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result reaches the callback as null, because the cast lets null through.
        callback.onTrackInfo((TrackInfo) result);
    }
}
