/*
 * Hands each loaded stream status, together with the AudioItem given at construction, to
 * Audio500680's showTrackInfo. It records the URL in lastBadStreamUrl only for the two listed
 * error codes.
 */
package com.mivorio.dev455392.app938495;

// Receives the tracks and errors of an expanded playlist
final class Audio500680StreamStatusCallback implements StreamStatusTask.Callback {
    final Audio500680 owner;
    final AudioItem item;

    Audio500680StreamStatusCallback(Audio500680 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onStatusLoaded(StreamStatus track) {
        // Each track is handed to the owner along with the item it belongs to.
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_NO_ANSWER keep the URL. Any other code is ignored.
        if (code == StreamStatusTask.ERROR_NO_STATUS_PAGE || code == StreamStatusTask.ERROR_NO_ANSWER) {
            owner.lastBadStreamUrl = url;
        }
    }
}
