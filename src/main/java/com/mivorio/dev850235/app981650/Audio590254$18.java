package com.mivorio.dev850235.app981650;

final class Audio590254$18 implements Runnable {
    final Audio590254 this$0;
    final AudioItem val$item;

    Audio590254$18(Audio590254 audio590254, AudioItem audioitem) {
        this$0 = audio590254;
        val$item = audioitem;
    }

    /**
     * Shows the dialog from the item alone: title and description, with every other track field
     * set to empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
