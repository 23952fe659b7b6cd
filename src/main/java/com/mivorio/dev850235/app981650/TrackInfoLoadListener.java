/*
 * Receives a TrackInfo result and turns it into the activity's track info dialog. It removes
 * GET_TRACK_INFO_DIALOG, resets old values, copies the artist, album and genre from the info, and
 * takes the title and description from the item.
 */
package com.mivorio.dev850235.app981650;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio590841 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio590841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(Audio539988.GET_TRACK_INFO_DIALOG);
        Audio539988.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null info still shows the info dialog, with artist, album and genre blank, not null.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.infoGenre = "";
        }

        // trackInfoShoutcast is cleared on every call. Unlike ShowTrackInfoRunnable,
        // prepareTrackInfoDialog runs here only after all the fields are filled.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio539988.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio539988.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio539988.TRACK_INFO_DIALOG);
    }
}
