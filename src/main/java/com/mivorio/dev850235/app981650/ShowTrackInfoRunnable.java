package com.mivorio.dev850235.app981650;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * always blank.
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
        this.activity.removeDialog(3);
        Audio590841.clearTrackInfo(this.activity);
        Audio590841.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio590841.applyTrackInfo(this.activity);
        this.activity.hasTrackInfo = true;
        this.activity.showDialog(2);
    }
}
