/*
 * Ties one AudioItem to its Audio539983 screen for one Downloader request, so each callback knows
 * which item a result belongs to. It keeps no state beyond these two references, and every effect
 * lands on the owner.
 */
package com.mivorio.dev850235.app981650;

/**
 * Download callback that passes the result to the owner to show track info.
 */
final class Audio539983DownloadCallback
    implements Downloader.DownloadListener
{

    Audio539983DownloadCallback(Audio539983 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(String url, DownloadResult result)
    {
        owner.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadError(String url, int errorCode)
    {
        switch (errorCode)
        {
        case -2: 
        default:
            break;

        // Only codes -3 and -1 keep the URL on the owner; -2 and all other codes are
        // ignored.
        case -3: 
        case -1: 
            owner.lastBadUri = url;
            break;
        }
    }

    final Audio539983 owner;
    final AudioItem audioItem;
}
