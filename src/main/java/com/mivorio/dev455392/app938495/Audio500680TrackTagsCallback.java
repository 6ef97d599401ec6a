/*
 * Implements TrackInfoCallback for one AudioItem of the owning screen. When the info arrives, it
 * replaces the progress dialog with the track info dialog and fills the screen's trackInfo fields
 * from the item and from the TrackInfo.
 */
package com.mivorio.dev455392.app938495;

// Shows the track info dialog once the track info has been loaded
final class Audio500680TrackTagsCallback implements TrackInfoCallback {
    final Audio500680 owner;
    final AudioItem item;

    Audio500680TrackTagsCallback(Audio500680 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio500680.DIALOG_GET_TRACK_INFO);
        owner.hideTrackInfoState();
        // Title and description come from the item, not the TrackInfo, so they are filled even
        // when ti is null.
        owner.trackInfoTitle = item.title;
        // With no track info, the fields are cleared to empty strings so no values from a previous
        // track remain.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared in both branches, since TrackInfo supplies no value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Every trackInfo field is set before this call, so the dialog is built from current
        // values.
        owner.showDialog(Audio500680.DIALOG_TRACK_INFO);
    }
}
