/*
 * Fills the activity's track-info fields from an AudioItem and opens the track info dialog. It
 * first removes GET_TRACK_INFO_DIALOG and resets earlier info and scroll state, then prepares the
 * dialog before the new values are set.
 */
package com.mivorio.dev850235.app981650;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, genre and
 * comment are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio590841 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio590841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio539988.GET_TRACK_INFO_DIALOG);
        Audio539988.resetTrackInfo(this.activity);
        Audio539988.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio539988.resetTrackInfoScroll(this.activity);
        // The flag is set before showDialog, so code that runs while the dialog is being created
        // already sees it.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio539988.TRACK_INFO_DIALOG);
    }
}
