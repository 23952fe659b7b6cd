package com.mivorio.dev850235.app981650;

/**
 * Download callback that passes the result to the owner to show track info.
 */
final class Audio539983$16
    implements Downloader.DownloadListener
{

    Audio539983$16(Audio539983 audio539983, AudioItem audioitem)
    {
        this.owner = audio539983;
        audioItem = audioitem;
    }

    @Override
    public final void onDownloadComplete(String url, DownloadResult downloadresult)
    {
        owner.showTrackInfo(audioItem, downloadresult);
    }

    @Override
    public final void onDownloadError(String html, int errorCode)
    {
        switch (errorCode)
        {
        case -2: 
        default:
            break;

        // Only codes -3 and -1 keep the returned HTML on the owner; -2 and all other codes are
        // ignored.
        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            break;
        }
    }

    final Audio539983 owner;
    final AudioItem audioItem;
}
