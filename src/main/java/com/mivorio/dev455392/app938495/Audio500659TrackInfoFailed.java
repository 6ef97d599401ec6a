package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500659TrackInfoFailed implements Runnable {
    final Audio500659 outer;

    Audio500659TrackInfoFailed(Audio500659 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 before reporting the failure. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
