/*
 * TrackInfoLoader calls this from onPostExecute, so it runs on the main thread.
 */
package com.mivorio.dev455392.app938495;

/**
 * Receives the tags read from a file or asset track; null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
