/*
 * Listener for one Downloader request from an Audio590252 screen. It remembers the item, so a
 * finished download reaches showTrackInfo together with it. Only codes -3 and -1 record the URL in
 * lastBadUri.
 */
package com.mivorio.dev850235.app981650;

final class Audio590252DownloadCallback
  implements Downloader.DownloadListener
{
  final Audio590252 owner;
  final AudioItem item;

  Audio590252DownloadCallback(Audio590252 owner, AudioItem item)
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
