/*
 * Runnable for a failed track info fetch on Audio500659. It removes the DIALOG_TRACK_STATUS dialog
 * and shows a long toast, and no track info dialog opens.
 */
package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500659TrackInfoFailed implements Runnable {
    final Audio500659 outer;

    Audio500659TrackInfoFailed(Audio500659 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio500659.DIALOG_TRACK_STATUS);
        // Closes the progress dialog before reporting the failure.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
