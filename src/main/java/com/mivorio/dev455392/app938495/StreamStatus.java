/*
 * Holds one parsed status reply. The song title is fixed at construction, while the counters and
 * bitrate stay writable within the package.
 */
package com.mivorio.dev455392.app938495;

/**
 * What a SHOUTcast server's status page (7.html) tells about a live stream.
 */
final class StreamStatus {
    /**
     * A single shared instance with an empty title and zero counts. Its counters are writable, so
     * a change made to it shows in every later none() result.
     */
    private static final StreamStatus NONE = new StreamStatus("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    StreamStatus(String songTitle, int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The result handed when nothing could be learned about the stream. */
    static StreamStatus none() {
        return NONE;
    }

    /** The title of the song now playing; empty when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
