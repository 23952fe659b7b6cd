/*
 * Carries one AudioItem through a Downloader request for an Audio590254 screen. On success it
 * hands the result, together with the item, to showTrackInfo. Failures are sorted by code as
 * onDownloadError describes.
 */
package com.mivorio.dev850235.app981650;

final class Audio590254DownloadCallback implements Downloader.DownloadListener {
    final Audio590254 owner;
    final AudioItem item;

    Audio590254DownloadCallback(Audio590254 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Only codes -1 and -3 keep the url in lastBadUri; every other code is ignored.
     */
    @Override
    public final void onDownloadError(String url, int code) {
        switch (code) {
        default:
            break;

        case -1: 
        case -3: 
            owner.lastBadUri = url;
            break;
        }
    }

    @Override
    public final void onDownloadComplete(String url, DownloadResult result) {
        owner.showTrackInfo(item, result);
    }
}
