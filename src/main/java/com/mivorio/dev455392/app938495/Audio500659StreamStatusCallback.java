/*
 * Passes a loaded stream status to Audio500659's pendingTrackInfoDialog together with the item
 * this callback was built for. It stores the URL in the activity's lastBadStreamUrl for the two
 * listed error codes only.
 */
package com.mivorio.dev455392.app938495;

final class Audio500659StreamStatusCallback implements StreamStatusTask.Callback {
    final Audio500659 outer;
    final AudioItem item;

    Audio500659StreamStatusCallback(Audio500659 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onStatusLoaded(StreamStatus loadResult) {
        outer.pendingTrackInfoDialog(item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_NO_ANSWER keep the stream URL on the outer object.
        // Other failures are ignored.
        if (code == StreamStatusTask.ERROR_NO_STATUS_PAGE || code == StreamStatusTask.ERROR_NO_ANSWER) {
            outer.lastBadStreamUrl = url;
        }
    }
}
