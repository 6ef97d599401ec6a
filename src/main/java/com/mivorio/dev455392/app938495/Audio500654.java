package com.mivorio.dev455392.app938495;

/**
 * Only the track-info part of this screen. Its callbacks (Audio500654StreamStatusCallback,
 * TrackTagsCallback, PlainTrackInfo and TrackInfoFailed) use the same fields, helpers and dialogs
 * 2 and 3 as Audio500652's, so it takes them from there.
 */
public class Audio500654 extends Audio500652 {
}
