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
        this.activity.removeDialog(3);
        Audio590841.clearTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null info still shows dialog 2, with artist, album and genre blank rather than null.
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio590841.applyTrackInfo(this.activity);
        this.activity.hasTrackInfo = true;
        // Here the dialog is prepared after the fields are applied. ShowTrackInfoRunnable prepares
        // it before.
        Audio590841.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
