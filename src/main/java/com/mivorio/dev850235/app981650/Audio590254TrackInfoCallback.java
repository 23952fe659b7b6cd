/*
 * Fills an Audio590254 screen's track info fields for one item and opens its track info dialog in
 * place of the progress dialog. The item supplies the title and description, and the tags, when
 * present, supply the artist, album and year. The info flag is set and the dialog prepared before
 * showDialog.
 */
package com.mivorio.dev850235.app981650;

final class Audio590254TrackInfoCallback implements TrackInfoListener {
    final Audio590254 owner;
    final AudioItem item;

    Audio590254TrackInfoCallback(Audio590254 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        owner.removeDialog(Audio590254.DIALOG_PROGRESS);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not trackinfo arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio590254.DIALOG_TRACK_INFO);
    }
}
