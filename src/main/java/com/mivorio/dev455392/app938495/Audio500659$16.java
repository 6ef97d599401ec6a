package com.mivorio.dev455392.app938495;

final class Audio500659$16 implements AudioListenerHolder.Callback {
    final Audio500659 outer;
    final AudioItem item;

    Audio500659$16(Audio500659 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadResult loadResult) {
        outer.pendingTrackInfoDialog(item, loadResult);
    }

    @Override
    public final void onError(String html, int codeOrReason) {
        // Only failure codes -3 and -1 keep the fetched HTML on the outer object. Other failures
        // are ignored.
        if (codeOrReason == -3 || codeOrReason == -1) {
            outer.lastFetchedHtml = html;
        }
    }
}
