/*
 * Runnable for the owning Audio500680 screen that, once run, ends a failed track info request by
 * dropping its progress dialog and showing a long toast.
 */
package com.mivorio.dev455392.app938495;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio500680TrackInfoFailed implements Runnable {
    final Audio500680 owner;

    Audio500680TrackInfoFailed(Audio500680 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first so it does not stay on screen beside the toast.
        owner.removeDialog(Audio500680.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
