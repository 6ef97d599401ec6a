/*
 * Fills Audio500652's track info fields from file tags and shows the track info dialog. The title
 * and description always come from the AudioItem, the year tag fills the year field, and the
 * shoutcast text is cleared because tags carry no stream status.
 */
package com.mivorio.dev455392.app938495;

final class Audio500652TrackTagsCallback
  implements TrackInfoCallback
{
  final Audio500652 activity;
  final AudioItem item;

  Audio500652TrackTagsCallback(Audio500652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Clears loading dialog 3 first and opens track dialog 2 only after every field is filled.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(Audio500652.DIALOG_GET_TRACK_INFO);
    Audio500652.dismissLoadingState(activity);
    activity.trackInfoTitle = item.title;
    // A null TrackInfo blanks artist, album and year so values from the previous item never
    // remain.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio500652.resetTrackInfoState(activity);
    // Set before the refresh and showDialog so that onPrepareDialog refills the view when it is
    // created on the first show.
    activity.showingTrackInfo = true;
    Audio500652.refreshTrackInfoViews(activity);
    activity.showDialog(Audio500652.DIALOG_TRACK_INFO);
  }
}
