/*
 * Fills Audio500659's track info fields from file tags and shows its DIALOG_TRACK_INFO after
 * removing DIALOG_TRACK_STATUS. The title and description always come from the AudioItem, the year
 * tag fills the year field, and the shoutcast text is cleared because tags carry none.
 */
package com.mivorio.dev455392.app938495;

final class Audio500659TrackTagsCallback implements TrackInfoCallback {
    final Audio500659 outer;
    final AudioItem item;

    Audio500659TrackTagsCallback(Audio500659 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio500659.DIALOG_TRACK_STATUS);
        outer.hideTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The views are filled from these fields before the dialog is prepared and shown, so the
        // assignments must come first.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio500659.DIALOG_TRACK_INFO);
    }
}
