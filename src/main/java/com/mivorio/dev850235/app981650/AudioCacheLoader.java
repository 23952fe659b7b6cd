/*
 * Works as an IntentService, so requests run one at a time on a background thread. onHandleIntent
 * loads the named map, registers it with AudioCacheService under its file name, and then announces
 * the outcome with a broadcast that copies the request's extras. A missing file gets its own
 * result, separate from every other failure.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the app's private cache file named by the FILENAME extra and registers the map with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
        String result;
        try {
            // The map is registered before LOADED is sent: the service's receiver takes it from
            // the registry.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the fixed prefix plus the result word, for example ending in
        // broadcast.LOADED.
        AudioCacheSaver.broadcast(this, "com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast." + result, intent);
    }
}
