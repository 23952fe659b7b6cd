/*
 * Runnable bound to one Audio539983 screen and item. run replaces the progress dialog with
 * TRACK_INFO_DIALOG after it rebuilds the owner's trackInfo fields from the item alone.
 * showingTrackInfo is set just before showDialog, so the flag already reads true when the dialog
 * opens.
 */
package com.mivorio.dev850235.app981650;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio539983ShowInfoRunnable
    implements Runnable
{

    Audio539983ShowInfoRunnable(Audio539983 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio539983.GET_TRACK_INFO_DIALOG);
        owner.resetTrackInfo();
        // The old dialog is dropped before the fields and showingTrackInfo are set, which is the
        // reverse of the order in Audio539983TrackInfoCallback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        // The blanks ensure no earlier item's tag values show for this item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio539983.TRACK_INFO_DIALOG);
    }

    final Audio539983 owner;
    final AudioItem audioItem;
}
