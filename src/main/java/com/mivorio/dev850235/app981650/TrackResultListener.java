package com.mivorio.dev850235.app981650;

/**
 * Passes a resolved track to the activity. On error it only records the URL.
 */
final class TrackResultListener implements Downloader.DownloadListener {
    final Audio590841 activity;
    final AudioItem item;

    TrackResultListener(Audio590841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Other codes are ignored, and any earlier lastBadUri is left unchanged.
     */
    @Override
    public final void onDownloadError(String url, int code) {
        // Only these error codes keep their URL
        if (code == -3 || code == -1) {
            activity.lastBadUri = url;
        }

    }

    @Override
    public final void onDownloadComplete(String url, DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
