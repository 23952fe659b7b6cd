/*
 * Holds five tags read once at construction from a prepared MediaMetadataRetriever.
 */
package com.mivorio.dev850235.app981650;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track, as the track info dialog shows them. A tag the track does not
 * carry is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Reads the tags of the source that the retriever was given.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set; releasing it stays with the caller.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
