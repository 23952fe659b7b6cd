/*
 * Runnable bound to one Audio590254 screen and item. run closes the progress dialog, rebuilds the
 * owner's track info fields and opens the track info dialog, using that screen's own dialog ids.
 * showingTrackInfo is set just before the dialog is shown.
 */
package com.mivorio.dev850235.app981650;

final class Audio590254ShowInfoRunnable implements Runnable {
    final Audio590254 owner;
    final AudioItem item;

    Audio590254ShowInfoRunnable(Audio590254 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the dialog from the item alone: title and description, with every other track field
     * set to empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio590254.DIALOG_PROGRESS);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio590254.DIALOG_TRACK_INFO);
    }
}
