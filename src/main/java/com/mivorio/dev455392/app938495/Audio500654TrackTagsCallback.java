/*
 * Fills Audio500654's inherited track info fields from file tags and shows dialog 2 through
 * Audio500652's static helpers. The title and description come from the AudioItem, the year tag
 * fills the year field, and the shoutcast text is cleared.
 */
package com.mivorio.dev455392.app938495;

final class Audio500654TrackTagsCallback
  implements TrackInfoCallback
{
  final Audio500654 activity;
  final AudioItem item;

  Audio500654TrackTagsCallback(Audio500654 activity, AudioItem item)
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
    activity.removeDialog(Audio500654.DIALOG_GET_TRACK_INFO);
    Audio500654.dismissLoadingState(activity);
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
    Audio500654.resetTrackInfoState(activity);
    // Set before the refresh and showDialog so that onPrepareDialog refills the view when
    // showDialog creates it.
    activity.showingTrackInfo = true;
    Audio500654.refreshTrackInfoViews(activity);
    activity.showDialog(Audio500654.DIALOG_TRACK_INFO);
  }
}
