/*
 * Works like Audio500652PlainTrackInfo for the Audio500654 subclass. The static helpers and dialog
 * ids are inherited from Audio500652, so the track info dialog opens with only the item's title
 * and description.
 */
package com.mivorio.dev455392.app938495;

final class Audio500654PlainTrackInfo
  implements Runnable
{
  final Audio500654 activity;
  final AudioItem item;

  Audio500654PlainTrackInfo(Audio500654 activity, AudioItem item)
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
    activity.removeDialog(Audio500654.DIALOG_GET_TRACK_INFO);
    Audio500654.dismissLoadingState(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio500654.resetTrackInfoState(activity);
    Audio500654.refreshTrackInfoViews(activity);
    // Set before showDialog so that onPrepareDialog fills the view when the dialog is first
    // created.
    activity.showingTrackInfo = true;
    activity.showDialog(Audio500654.DIALOG_TRACK_INFO);
  }
}
