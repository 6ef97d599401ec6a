package com.mivorio.dev455392.app938495;

final class Audio500652StreamStatusCallback
  implements StreamStatusTask.Callback
{
  final Audio500652 activity;
  final AudioItem item;

  Audio500652StreamStatusCallback(Audio500652 paramAudio500652, AudioItem paramAudioItem)
  {
    activity = paramAudio500652;
    item = paramAudioItem;
  }

  /**
   * Cancellation is not handled here, so a playlist that loads after the user backs out still
   * reaches onTrackInfoLoaded.
   */
  @Override
  public final void onStatusLoaded(StreamStatus paramPlaylistTrack)
  {
    Audio500652.onTrackInfoLoaded(activity, item, paramPlaylistTrack);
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
