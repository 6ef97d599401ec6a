/*
 * Runnable that replaces Audio500680's loading dialog with its track info dialog, filled with only
 * the item's title and description. It writes the activity's fields directly, then updates the
 * views, sets showingTrackInfo and shows the dialog, in that order.
 */
package com.mivorio.dev455392.app938495;

// Shows the track info dialog with only the item's own title and description
final class Audio500680PlainTrackInfo implements Runnable {
    final Audio500680 owner;
    final AudioItem item;

    Audio500680PlainTrackInfo(Audio500680 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio500680.DIALOG_GET_TRACK_INFO);
        owner.hideTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so no values from a previous track appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio500680.DIALOG_TRACK_INFO);
    }
}
