package com.mivorio.dev850235.app981650;

final class Audio590255TrackInfoCallback implements TrackInfoListener {

	Audio590255TrackInfoCallback(Audio590255 owner, AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before state is reset. Dialog 2 is shown only after the view is
		// refreshed and showingTrackInfo is set.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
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
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoHeader();
		owner.showDialog(2);		
	}

	final Audio590255 owner;
	final AudioItem item;
}
