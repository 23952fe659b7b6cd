/*
 * Contract for the track cache service, with every track named by its uri. switchFile chooses the
 * cache file that the other calls act on. Per-track state is read and written through the item,
 * flag, progress and status calls. Downloads start with startDownload or queueDownload and are
 * undone with cancelDownload or deleteItem.
 */
package com.mivorio.dev850235.app981650;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the track cache (AudioCacheService). Tracks are named by their
 * uri; the cache keeps each one's state, its downloaded file and its stored playback position.
 */
public interface AudioCacheApi {
    /** Stores the track's playback position. */
    void setItemProgress(String uri, int progress);

    /** Marks the track's file as present in the cache, or not. */
    void setItemFlag(String uri, boolean present);

    /**
     * Downloads the track into the cache, unless it is already there; with autoPlay the
     * autoPlayIntent is sent once the file is ready. Returns false when nothing could be queued.
     */
    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    /** Makes the named cache file the current one, loading it when it is not in memory. */
    void switchFile(String filename);

    /** Merges the named older cache file into the current one and deletes it, once. */
    void loadIfNotMissing(String filename);

    /** Downloads the track without playing it. */
    boolean queueDownload(String uri);

    /** Cancels the track's queued or running download. */
    void cancelDownload(String uri);

    /** Deletes the track's cached file. Returns false when the track is not cached. */
    boolean deleteItem(String uri);

    /**
     * The track's cache entry, holding its state, file name, stored progress and cached flag.
     */
    CacheItem getItem(String uri);

    /** True when the cache has an entry for the track. */
    boolean isTracked(String uri);

    /** True when the track's file is marked downloaded. */
    boolean isCached(String uri);

    /** The full path of the track's cached file, or "" when it has none. */
    String getFilePath(String uri);

    /**
     * Sets the track's cache state. In AudioCacheMap, a status change also reaches the status
     * listener.
     */
    void setItemStatus(String uri, CacheItem.CacheState status);
}
