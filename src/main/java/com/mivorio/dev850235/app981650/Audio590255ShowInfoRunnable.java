package com.mivorio.dev850235.app981650;

final class Audio590255ShowInfoRunnable implements Runnable {

	Audio590255ShowInfoRunnable(Audio590255 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Like Audio590255TrackInfoCallback with no TrackInfo, except the old dialog is removed before
		// the fields are filled.
		owner.removeDialog(Audio590255.GET_TRACK_INFO_DIALOG);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio590255.TRACK_INFO_DIALOG);
	}

	final Audio590255 owner;
	final AudioItem item;
}
