package com.mivorio.dev455392.app938495;

final class Audio500654StreamStatusCallback
  implements StreamStatusTask.Callback
{
  final Audio500654 activity;
  final AudioItem item;

  Audio500654StreamStatusCallback(Audio500654 paramAudio500654, AudioItem paramAudioItem)
  {
    activity = paramAudio500654;
    item = paramAudioItem;
  }

  /**
   * Cancellation is not handled here, so a playlist that loads after the user backs out still
   * reaches onTrackInfoLoaded.
   */
  @Override
  public final void onStatusLoaded(StreamStatus paramPlaylistTrack)
  {
    Audio500654.onTrackInfoLoaded(activity, item, paramPlaylistTrack);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
    if (paramInt == -3)
      activity.lastBadHtml = paramString;
    else if (paramInt == -1)
      activity.lastBadHtml = paramString;
  }
}
