/*
 * Passes the result of a stream status fetch to the activity. A loaded status goes to
 * pendingTrackInfoDialog, which moves the work to the main thread, and the two listed error codes
 * store the stream URL in the volatile field.
 */
package com.mivorio.dev455392.app938495;

final class Audio500602StreamStatusCallback
implements StreamStatusTask.Callback
{
    final Audio500602 outer;
    final AudioItem item;

    Audio500602StreamStatusCallback(Audio500602 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onStatusLoaded(StreamStatus result)
    {
        outer.pendingTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_NO_STATUS_PAGE and ERROR_NO_ANSWER keep the URL; every other code is dropped.
        if (code == StreamStatusTask.ERROR_NO_STATUS_PAGE || code == StreamStatusTask.ERROR_NO_ANSWER)
        {
            outer.lastBadStreamUrl = url;
        }
    }
}
