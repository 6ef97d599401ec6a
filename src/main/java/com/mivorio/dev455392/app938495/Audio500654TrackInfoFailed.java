package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500654TrackInfoFailed
  implements Runnable
{
  final Audio500654 activity;

  Audio500654TrackInfoFailed(Audio500654 paramAudio500654)
  {
    activity = paramAudio500654;
  }

  /**
   * Closes the loading dialog and shows a long toast; no track dialog opens.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
