package com.mivorio.dev455392.app938495;

final class Audio500654PlainTrackInfo
  implements Runnable
{
  final Audio500654 activity;
  final AudioItem item;

  Audio500654PlainTrackInfo(Audio500654 paramAudio500654, AudioItem paramAudioItem)
  {
    activity = paramAudio500654;
    item = paramAudioItem;
  }

  /**
   * Fallback path: the track dialog shows only the title and description, and the other fields are
   * always blank.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio500654.dismissLoadingState(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio500654.resetTrackInfoState(activity);
    Audio500654.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
