/*
 * Receives the tags read for one item and shows them in its Audio539983 screen's track info
 * dialog. The title and description always come from the item. The artist, album and year come
 * from the tags when there are any. The Shoutcast field is blanked on every call. All results are
 * written into the owner's trackInfo fields, not kept here.
 */
package com.mivorio.dev850235.app981650;

final class Audio539983TrackInfoCallback
    implements TrackInfoListener
{

    Audio539983TrackInfoCallback(Audio539983 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Dismisses the progress dialog, fills the track info fields from the item and the result,
     * then opens the track info dialog.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio539983.GET_TRACK_INFO_DIALOG);
        owner.resetTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // With null track info, artist, album and year are set to empty, so older values never
        // carry over.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanked whether or not tags arrived, because tags never supply this field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        // Set before showDialog, so the screen is already in the info state when the dialog opens.
        owner.showingTrackInfo = true;
        // The old dialog is dropped after showingTrackInfo is set and before the dialog opens.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio539983.TRACK_INFO_DIALOG);
    }

    final Audio539983 owner;
    final AudioItem audioItem;
}
