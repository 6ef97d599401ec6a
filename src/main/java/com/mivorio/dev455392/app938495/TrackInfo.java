/*
 * Filled by TrackInfoLoader.readTags; each field is null when its tag is missing.
 */
package com.mivorio.dev455392.app938495;

/**
 * Tags read from a track file.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;
}
