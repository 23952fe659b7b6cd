package com.mivorio.dev850235.app981650;

final class Audio539983$17
    implements TrackInfoListener
{

    Audio539983$17(Audio539983 audio539983, AudioItem audioitem)
    {
        this.owner = audio539983;
        audioItem = audioitem;
    }

    /**
     * Dismisses dialog 3, fills the track info fields from the item and the result, then opens
     * dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.performCleanUp();
        owner.trackInfoTitle = audioItem.title;
        // With null track info, artist, album and year are set to empty, so older values never
        // carry over.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        // Task data is saved after showingTrackInfo is set and before the dialog opens.
        owner.saveTaskData();
        owner.showDialog(2);
    }

    final Audio539983 owner;
    final AudioItem audioItem;
}
