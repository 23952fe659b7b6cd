package com.mivorio.dev850235.app981650;

final class Audio590255DownloadCallback implements Downloader.DownloadListener {

	Audio590255DownloadCallback(Audio590255 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(String url, DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int code) {
        // Only codes -3 and -1 keep the URL as lastBadUri. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadUri = url;
        }
	}

	final Audio590255 owner;
	final AudioItem item;
	
}
