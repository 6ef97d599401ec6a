package com.mivorio.dev455392.app938495;

final class Audio500602StreamStatusCallback
implements StreamStatusTask.Callback
{
    final Audio500602 outer;
    final AudioItem item;

    Audio500602StreamStatusCallback(Audio500602 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onStatusLoaded(StreamStatus loadresult)
    {
        outer.pendingTrackInfoDialog(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep the message; every other code is dropped.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
