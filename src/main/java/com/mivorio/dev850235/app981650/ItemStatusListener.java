/*
 * Callback that gets a track's uri together with its new cache state.
 */
package com.mivorio.dev850235.app981650;

/**
 * Told of every status change of a track in an AudioCacheMap.
 */
public interface ItemStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
