/*
 * Persists a cache map that AudioCacheService holds in memory. Each request names a file, the map
 * registered under that name is saved to it, and the outcome goes out as a local broadcast whose
 * action ends in SAVED or ERROR. The service enters the foreground in onCreate, before any request
 * is handled. Its two static helpers also serve AudioCacheUpdater.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under the FILENAME extra to the app's
 * private file of that name, then broadcasts SAVED, or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
        // When getCacheMap returns null, nothing is written and the ERROR broadcast goes out.
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so both a missing map and a save that throws IOException end in the
        // ERROR broadcast.
        String result = "ERROR";
        if (audioCache != null) {
            try {
                audioCache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always sent, whatever the outcome, so a receiver that waits for this request always gets
        // an answer.
        broadcast(this, "com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so from
     * Android 8.0 they must go to the foreground at once. The channel is the one
     * AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Called from onCreate, so the foreground notification is up before the first
        // onHandleIntent runs.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    /**
     * Sends a local broadcast that carries the request's extras, so the receiver can match it to
     * its request.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers that filter on category DEFAULT match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including FILENAME, so the receiver can tell which
        // file the result belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
