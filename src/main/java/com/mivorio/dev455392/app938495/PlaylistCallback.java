package com.mivorio.dev455392.app938495;

/**
 * Receives the tags read from a file or asset track; null when the track has none.
 */
interface PlaylistCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
