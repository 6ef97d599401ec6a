/*
 * Runnable that swaps the loading dialog for the track info dialog, showing only the item's title
 * and description. It writes the activity's package-private fields directly, then fills the views
 * and shows dialog 2.
 */
package com.mivorio.dev455392.app938495;

final class Audio500602PlainTrackInfo
implements Runnable
{
    final Audio500602 outer;
    final AudioItem item;

    Audio500602PlainTrackInfo(Audio500602 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; every other field is blank.
        outer.removeDialog(Audio500602.DIALOG_GET_TRACK_INFO);
        outer.hideTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        // Set before showDialog so that onPrepareDialog fills the view when the dialog is created
        // for the first time.
        outer.showTrackInfo = true;
        outer.showDialog(Audio500602.DIALOG_TRACK_INFO);
    }
}
