package com.mivorio.dev850235.app981650;

final class Audio590254$16 implements Downloader.DownloadListener {
    final Audio590254 this$0;
    final AudioItem val$item;

    Audio590254$16(Audio590254 audio590254, AudioItem audioitem) {
        this$0 = audio590254;
        val$item = audioitem;
    }

    /**
     * Only codes -1 and -3 keep the message in lastBadHtml; every other code is ignored.
     */
    @Override
    public final void onDownloadError(String s, int i) {
        switch (i) {
        default:
            break;

        case -1: 
        case -3: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onDownloadComplete(String s, DownloadResult downloadresult) {
        this$0.showTrackInfo(val$item, downloadresult);
    }
}
