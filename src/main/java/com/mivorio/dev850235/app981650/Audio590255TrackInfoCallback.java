package com.mivorio.dev850235.app981650;

final class Audio590255TrackInfoCallback implements TrackInfoListener {

	Audio590255TrackInfoCallback(Audio590255 owner, AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is removed before state is reset. The info dialog is shown only
		// after the view is refreshed and showingTrackInfo is set.
		owner.removeDialog(Audio590255.GET_TRACK_INFO_DIALOG);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year are blank, while title and description still
		// come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio590255.TRACK_INFO_DIALOG);
	}

	final Audio590255 owner;
	final AudioItem item;
}
