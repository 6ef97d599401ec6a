/*
 * Runnable that swaps the loading dialog for the track info dialog with only the item's title and
 * description. It uses Audio500652's static helpers in the same order as onTrackInfoLoaded: remove
 * dialog 3, set the fields, scroll to the top, refresh, set the flag, then show.
 */
package com.mivorio.dev455392.app938495;

final class Audio500652PlainTrackInfo
  implements Runnable
{
  final Audio500652 activity;
  final AudioItem item;

  Audio500652PlainTrackInfo(Audio500652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback path: the track dialog shows only the title and description, and the other fields are
   * always blank.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(Audio500652.DIALOG_GET_TRACK_INFO);
    Audio500652.dismissLoadingState(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio500652.resetTrackInfoState(activity);
    Audio500652.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(Audio500652.DIALOG_TRACK_INFO);
  }
}
