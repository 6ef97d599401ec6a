package com.mivorio.dev455392.app938495;

final class Audio500602TrackTagsCallback
implements TrackInfoCallback
{
    final Audio500602 outer;
    final AudioItem item;

    Audio500602TrackTagsCallback(Audio500602 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is replaced by dialog 2 once all info fields are filled.
        outer.removeDialog(3);
        outer.hideTrackInfoState();
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            // A null result still shows the dialog, with artist, album and genre blank.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
