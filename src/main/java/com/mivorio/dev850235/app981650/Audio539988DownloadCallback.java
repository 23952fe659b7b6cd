/*
 * Listener for one Downloader request from an Audio539988 screen, carrying the item the request
 * was for. A finished download goes with that item to the owner's showTrackInfo, and errors touch
 * only the owner's lastBadUri.
 */
package com.mivorio.dev850235.app981650;

/**
 * Receives the loaded track info page for one item. The URL of a failure is kept only for codes
 * -3 and -1.
 */
final class Audio539988DownloadCallback
  implements Downloader.DownloadListener
{
  final Audio539988 owner;
  final AudioItem item;

  Audio539988DownloadCallback(Audio539988 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(String url, DownloadResult page)
  {
    this.owner.showTrackInfo(this.item, page);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
    // Any other failure code leaves lastBadUri unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastBadUri = url;
  }
}
