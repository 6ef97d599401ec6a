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
        // Only failure codes -3 and -1 keep the stream URL on the outer object. Other failures
        // are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
