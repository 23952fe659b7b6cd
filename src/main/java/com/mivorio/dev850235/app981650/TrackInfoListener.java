package com.mivorio.dev850235.app981650;

/**
 * Receives the tags that {@link FileMetadataTask} or {@link AssetMetadataTask} read, on the main
 * thread.
 */
interface TrackInfoListener {

    /**
     * The tags of the track, or null when the file or asset could not be read.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
