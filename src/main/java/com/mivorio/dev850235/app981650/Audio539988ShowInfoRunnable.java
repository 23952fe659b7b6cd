/*
 * Runnable bound to one Audio539988 screen and item. It replaces the progress dialog with the
 * track info dialog and fills the owner's fields from the item alone. It works through the static
 * helpers of Audio539988, which take the screen as an argument, and it sets showingTrackInfo just
 * before showDialog.
 */
package com.mivorio.dev850235.app981650;

final class Audio539988ShowInfoRunnable
  implements Runnable
{
  final Audio539988 owner;
  final AudioItem item;

  Audio539988ShowInfoRunnable(Audio539988 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the path without tags. It opens the same dialog as the tag path, but artist, album,
    // year and Shoutcast stay empty.
    this.owner.removeDialog(Audio539988.GET_TRACK_INFO_DIALOG);
    Audio539988.resetTrackInfo(this.owner);
    Audio539988.prepareTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio539988.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio539988.TRACK_INFO_DIALOG);
  }
}
