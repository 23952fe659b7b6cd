/*
 * Marks one uri as downloaded in a named cache index and writes the index back. The map comes from
 * AudioCacheService's memory when it holds one, else from the saved file, else a new empty map.
 * The key then gets its file name, the downloaded flag and DOWNLOADED, and the index is saved. Any
 * exception turns the result into ERROR, and the broadcast is sent either way through
 * AudioCacheSaver's helper.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY = uri, PATH = the file) and saves that file. It then
 * broadcasts SAVED, or ERROR, with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT go back
 * to the service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same foreground notification and channel as the saver, set up before any request is
        // handled.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.PATH");
        String result = "ERROR";
        try {
            // The map in memory is used when the service holds one; otherwise the file is read,
            // and a file not saved yet starts empty.
            AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
            if (audioCache == null) {
                audioCache = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            // Only the last path segment is stored: a path /x/cache/track.mp3 stores track.mp3.
            audioCache.setFilename(key, new File(path).getName());
            audioCache.setDownloaded(key, true);
            audioCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            audioCache.save(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast." + result, intent);
    }
}
