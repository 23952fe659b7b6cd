package com.mivorio.dev850235.app981650;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only what the playlist managers and the model need: the
 * playback states and the hand-over of a loaded or expanded playlist to the running service.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The running instance, so the managers' static calls can reach it; null while none runs.
     */
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A playlist manager loaded a fresh playlist (called on its worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes the playlist when it holds one with the same id.
     */
    private static void handOver(Playlist playlist) {
        AudioService service = runningService;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            service.playlist = playlist;
        }
    }
}
