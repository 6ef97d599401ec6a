/*
 * Passes a stream status fetch for Audio500654 through the inherited onTrackInfoLoaded, which
 * reposts it to the main thread. The two listed error codes store the URL in the inherited
 * volatile lastBadStreamUrl, and both branches make the same store.
 */
package com.mivorio.dev455392.app938495;

final class Audio500654StreamStatusCallback
  implements StreamStatusTask.Callback
{
  final Audio500654 activity;
  final AudioItem item;

  Audio500654StreamStatusCallback(Audio500654 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Cancellation is not handled here, so a playlist that loads after the user backs out still
   * reaches onTrackInfoLoaded.
   */
  @Override
  public final void onStatusLoaded(StreamStatus result)
  {
    Audio500654.onTrackInfoLoaded(activity, item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_NO_STATUS_PAGE and ERROR_NO_ANSWER keep the URL; any other code is ignored.
    if (code == StreamStatusTask.ERROR_NO_STATUS_PAGE)
      activity.lastBadStreamUrl = url;
    else if (code == StreamStatusTask.ERROR_NO_ANSWER)
      activity.lastBadStreamUrl = url;
  }
}
