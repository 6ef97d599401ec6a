/*
 * Takes file tags from a TrackInfo loader and shows them in the activity's track info dialog, with
 * the genre tag in the genre field. The title and description always come from the AudioItem and
 * never from the tags, and the comment field is always cleared.
 */
package com.mivorio.dev455392.app938495;

final class Audio500602TrackTagsCallback
implements TrackInfoCallback
{
    final Audio500602 outer;
    final AudioItem item;

    Audio500602TrackTagsCallback(Audio500602 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is replaced by dialog 2 once all info fields are filled.
        outer.removeDialog(Audio500602.DIALOG_GET_TRACK_INFO);
        outer.hideTrackInfoState();
        outer.infoTitle = item.title;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            // Genre, not year, is read here, to match the genre heading this screen gives the year
            // section.
            outer.infoGenre = trackInfo.genre;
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
        outer.showDialog(Audio500602.DIALOG_TRACK_INFO);
    }
}
