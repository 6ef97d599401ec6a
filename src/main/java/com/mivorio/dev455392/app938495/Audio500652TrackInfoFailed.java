/*
 * Runnable for a failed track info fetch on Audio500652. It touches only the loading dialog and a
 * toast, leaving the info fields and dialog 2 as they were.
 */
package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500652TrackInfoFailed
  implements Runnable
{
  final Audio500652 activity;

  Audio500652TrackInfoFailed(Audio500652 activity)
  {
    this.activity = activity;
  }

  /**
   * Closes the loading dialog and shows a long toast; no track dialog opens.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(Audio500652.DIALOG_GET_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
