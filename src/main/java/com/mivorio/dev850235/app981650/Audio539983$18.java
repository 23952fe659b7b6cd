package com.mivorio.dev850235.app981650;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio539983$18
    implements Runnable
{

    Audio539983$18(Audio539983 audio539983, AudioItem audioitem)
    {
        this.owner = audio539983;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.performCleanUp();
        // Here task data is saved before the fields and showingTrackInfo are set, which is the
        // reverse of the order in Audio539983$17.
        owner.saveTaskData();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio539983 owner;
    final AudioItem audioItem;
}
