/*
 * Shows the tags read for one item in the track info dialog of its Audio539988 screen. The title
 * and description come from the item, and the artist, album and year come from the tags. The
 * Shoutcast field is cleared on every call. showingTrackInfo is set and prepareTrackInfoDialog
 * runs before showDialog, so the dialog opens in the info state.
 */
package com.mivorio.dev850235.app981650;

final class Audio539988TrackInfoCallback
  implements TrackInfoListener
{
  final Audio539988 owner;
  final AudioItem item;

  Audio539988TrackInfoCallback(Audio539988 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo tags)
  {
    // The progress dialog is removed and the fields are rebuilt before the info dialog is shown,
    // so it opens with this item's values.
    this.owner.removeDialog(Audio539988.GET_TRACK_INFO_DIALOG);
    Audio539988.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // With null tags, artist, album and year are set to empty strings instead of being read from
    // null.
    if (tags != null)
    {
      this.owner.trackInfoArtist = tags.artist;
      this.owner.trackInfoAlbum = tags.album;
      this.owner.trackInfoYear = tags.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio539988.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Audio539988.prepareTrackInfoDialog(this.owner);
    this.owner.showDialog(Audio539988.TRACK_INFO_DIALOG);
  }
}
