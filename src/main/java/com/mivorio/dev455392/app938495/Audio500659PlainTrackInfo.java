/*
 * Runnable that removes Audio500659's DIALOG_TRACK_STATUS dialog and opens DIALOG_TRACK_INFO with
 * only the item's title and description. It writes the activity's fields directly before calling
 * its view update, and sets the flag before the dialog is shown.
 */
package com.mivorio.dev455392.app938495;

final class Audio500659PlainTrackInfo implements Runnable {
    final Audio500659 outer;
    final AudioItem item;

    Audio500659PlainTrackInfo(Audio500659 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's own title and description. Every other track info
        // field is cleared.
        outer.removeDialog(Audio500659.DIALOG_TRACK_STATUS);
        outer.hideTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio500659.DIALOG_TRACK_INFO);
    }
}
