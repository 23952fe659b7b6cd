/*
 * A plain serializable record with public fields that the cache code reads and writes directly. A
 * new entry starts in state NONE, with no file name, not cached, and progress 0.
 */
package com.mivorio.dev850235.app981650;

import java.io.Serializable;

/**
 * One track's entry in the cache index: its download or playback state, the name of its file in
 * the cache directory, whether that file is downloaded and kept, and its stored playback position.
 * Serializable, since AudioCacheSaver writes the index as serialized entries.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed, so index files saved earlier still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Download states (READY to ERROR) are set by AudioCacheService; playback states (NONE,
     * STOPPED, PLAYING, STREAMING, PAUSED) by the screens' cache sync.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public String fileName;
    public boolean cached;
    public int progress;

    /**
     * A new entry with no state, file or position, for a track the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
