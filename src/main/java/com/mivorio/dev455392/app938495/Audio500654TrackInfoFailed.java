/*
 * Runnable for a failed fetch on Audio500654. It removes the inherited loading dialog and shows a
 * long toast, leaving the info fields and dialog 2 untouched.
 */
package com.mivorio.dev455392.app938495;

import android.widget.Toast;

final class Audio500654TrackInfoFailed
  implements Runnable
{
  final Audio500654 activity;

  Audio500654TrackInfoFailed(Audio500654 activity)
  {
    this.activity = activity;
  }

  /**
   * Closes the loading dialog and shows a long toast; no track dialog opens.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(Audio500654.DIALOG_GET_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
