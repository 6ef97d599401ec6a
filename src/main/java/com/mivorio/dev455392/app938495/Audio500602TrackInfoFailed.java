package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500602TrackInfoFailed
implements Runnable
{
    final Audio500602 outer;

    Audio500602TrackInfoFailed(Audio500602 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dismisses dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
