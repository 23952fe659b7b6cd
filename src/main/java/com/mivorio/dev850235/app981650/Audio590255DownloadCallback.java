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
	public final void onDownloadError(String data, int x) {
        // Only codes -3 and -1 keep the data as lastBadHtml. Other codes are ignored.
        if (x == -3 || x == -1) {
            owner.lastBadHtml = data;
        }
	}

	final Audio590255 owner;
	final AudioItem item;
	
}
