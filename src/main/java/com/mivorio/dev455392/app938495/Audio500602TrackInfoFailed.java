/*
 * Runnable for a failed fetch: it removes the loading dialog and reports the failure in a long
 * toast without opening the track info dialog.
 */
package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500602TrackInfoFailed
implements Runnable
{
    final Audio500602 outer;

    Audio500602TrackInfoFailed(Audio500602 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio500602.DIALOG_GET_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
