/*
 * A bound and started playback service around one MediaPlayer. onStartCommand turns action intents
 * into play, pause, stop and skip calls, and startTrack picks the data source: an asset
 * descriptor, a cached file path or the remote uri. Every state change goes through setState,
 * which mirrors it into the playlist, broadcasts it and moves the service into or out of the
 * foreground. Playlist managers reach the running instance through the static runningService from
 * their worker threads, and a pending download-and-play track is then played on the main thread
 * through the handler.
 */
package com.mivorio.dev850235.app981650;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service, bound by the screens and started with their intents. It plays the tracks
 * of its playlist with a MediaPlayer: assets from the playlist's audio folder, remote files from
 * the track cache when they are cached, anything else streamed. Its state goes out as local
 * broadcasts (category DEFAULT), and a notification shows while it plays. The playlist managers
 * hand it a loaded or expanded playlist through the static calls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev850235.app981650.audio.action.";
    private static final String EXTRA = "com.mivorio.dev850235.app981650.extra.";
    private static final String BROADCAST = "com.mivorio.dev850235.app981650.broadcast.";
    /**
     * The cache file the screens make current in AudioCacheService; its map tells which remote
     * files are cached.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, so the managers' static calls can reach it; null while none runs.
     */
    private static volatile AudioService runningService;

    /**
     * Volatile because onPlaylistLoaded and handOver replace it from a manager's worker thread.
     */
    private volatile Playlist playlist;
    /**
     * The saved position (ms) a started track resumes at when resumePlayback is set. The screens
     * reset it to 0 with every hand-off.
     */
    public int startPosition;
    /**
     * Set by the screens; only when true does onPrepared seek to startPosition.
     */
    private boolean resumePlayback;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The item in the player, which may differ from the playlist's current item. */
    private AudioItem currentItem;
    /**
     * True when the current track plays from its remote uri; startTrack sets it for each track.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * The id of the playlist a download-and-play PLAY waits for, the track to play then, and the
     * PLAY's intent that loads that playlist.
     */
    private volatile String pendingPlaylistId;
    private int pendingTrackIndex;
    private volatile PendingIntent pendingLoadIntent;
    /**
     * Bound to the main looper, where a pending play posted from a worker thread runs.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the managers' static calls find this instance as soon as it exists.
        runningService = this;
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // As in AudioCacheService: a silent channel of its own, from Android 8.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared, so later static calls find no service and do nothing.
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Read once into a local, since another thread may replace the field while this runs.
        Playlist current = playlist;
        if ((ACTION + "PLAY").equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY without a playlist id, or for the playlist already held, plays at once.
            if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
                // The download-and-play PLAY names a playlist the service does not hold: its load
                // intent has the playlist's manager load it, and onPlaylistLoaded plays the track.
                pendingTrackIndex = index;
                // The id that onPlaylistLoaded and onPlaylistExpanded compare each handed-over
                // playlist against.
                pendingPlaylistId = playlistId;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                // Kept so onPlaylistExpanded can send it a second time.
                pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Nothing is sent when the extra is missing, and a CanceledException is ignored.
                send(pendingLoadIntent);
            } else {
                play(index);
            }
        } else if ((ACTION + "PAUSE").equals(action) || (ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            // Both pause only what plays; the Paused broadcast carries the item for the ad helper.
            pause();
        } else if ((ACTION + "STOP").equals(action)) {
            stop();
        } else if ((ACTION + "PREVIOUS").equals(action)) {
            // Only a true result from previous() starts a track; otherwise nothing changes.
            if (current != null && current.previous()) {
                startTrack(current.getCurrentItem());
            }
        } else if ((ACTION + "NEXT").equals(action)) {
            if (current != null && current.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(current.getCurrentItem());
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            // Resumes after an ad only when the item paused for it is still the paused one.
            AudioItem pausedItem = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // areSame is false when either item is null, so a stopped service or a missing extra
            // never resumes.
            if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, pausedItem)) {
                resume();
            }
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * A playlist manager loaded a fresh playlist (called on its worker thread). A download-and-play
     * PLAY that waits for it plays its track on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
        // Read once, so the check and the posted runnable use the same instance.
        final AudioService service = runningService;
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, since a newer PLAY may have changed the
                    // pending id after the post.
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        // Cleared before playing, so a second load of the same playlist does not
                        // play the track again.
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist (called on its worker thread). When a download-and-play
     * PLAY waits for it, its load intent goes once more: the manager saves the expanded playlist
     * before it loads it, and onPlaylistLoaded plays the track.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
        AudioService service = runningService;
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            PendingIntent loadIntent = service.pendingLoadIntent;
            // Cleared first, so the load intent goes out only once per waiting PLAY, even if the
            // playlist is expanded again.
            service.pendingLoadIntent = null;
            send(loadIntent);
        }
    }

    private static void send(PendingIntent loadIntent) {
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * The running service takes the playlist when it holds one with the same id.
     */
    private static void handOver(Playlist playlist) {
        AudioService service = runningService;
        // Only a playlist that isSamePlaylist accepts replaces the held one; others reach the
        // service through the pending path or setPlaylist.
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            service.playlist = playlist;
        }
    }

    /**
     * The asset path of an asset track: its uri inside the playlist's audio folder, if any.
     */
    static String getAssetPath(String audioFolder, AudioItem item) {
        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
        // the uri unchanged.
        return audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri;
    }

    /**
     * The cached file of a remote track, or null when AudioCacheService has none on disk.
     */
    static String getCachedPath(String uri) {
        // When AudioCacheService returns no map for this file, every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            // An indexed file that no longer exists on disk falls back to streaming.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Plays the track at index (the first one for an invalid index). The track already in the
     * player goes on instead: a paused one resumes.
     */
    private void play(int index) {
        Playlist current = playlist;
        // With no playlist or an empty one, the PLAY is ignored and the state stays as it is.
        if (current == null || current.size() == 0) {
            return;
        }
        if (!current.isValidIndex(index)) {
            // Example: index 7 in a five-track playlist plays track 0.
            index = 0;
        }
        current.setCurrentIndex(index);
        AudioItem item = current.getItem(index);
        // A stopped service or a different item starts afresh; the same item while Playing or
        // Preparing is left alone.
        if (state == PlaybackState.Stopped || !AudioItem.areSame(item, currentItem)) {
            startTrack(item);
        } else if (state == PlaybackState.Paused) {
            resume();
        }
    }

    private void startTrack(AudioItem item) {
        // Only one player exists at a time; the old one is released before the new one is built.
        releasePlayer();
        currentItem = item;
        streaming = false;
        setNowPlayingText(item.title);
        // Sent before the source is opened, so the screens update even if it then fails.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // openFd gives a descriptor into the app package, and its start offset and length
                // select the asset within it.
                AssetFileDescriptor descriptor = getAssets().openFd(getAssetPath(playlist.audioFolder, item));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String path = getCachedPath(item.uri);
                // No cached file means the remote uri is streamed, which isStreaming reports.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            setState(PlaybackState.Preparing);
            // Asynchronous: the state stays Preparing until onPrepared starts playback or onError
            // fails the track.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened stops the service and broadcasts ERROR.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: startPosition 42000 with resumePlayback set starts the track 42 s in; 0 or a
        // false flag starts at the beginning.
        if (resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track: the track again when one track repeats, else the next one (wrapping
     * when all tracks repeat; a shuffled playlist is already in its shuffled order), else stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current != null && current.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // After completion the player is still prepared, so start() plays the same track from
            // its beginning without a new prepare, and the state stays Playing.
            mp.start();
        } else if (current != null && current.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(current.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Stops and reports that the current track cannot be played.
     */
    private void fail() {
        // The message is built before stop(), which clears currentItem.
        String message = getString(R.string.error_unable_to_play, currentItem.title);
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void pause() {
        // Pausing while Preparing, Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Its callers reach it only in the Paused state, where the player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // Cleared, so hasCurrentTrack is false and the next PLAY starts its track afresh.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Stopping itself does not end the service while a screen is still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records and broadcasts the state; a Paused broadcast carries the paused item. The
     * notification shows only while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            // Mirrored into the playlist object the screens share.
            current.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        if (newState == PlaybackState.Paused) {
            intent.putExtra(EXTRA + "AUDIO_ITEM", currentItem);
        }
        send(intent);
        if (newState == PlaybackState.Playing) {
            // Each Playing state posts or refreshes the notification with the current text; every
            // other state removes it.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    /**
     * Its tap reopens the screen whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        // The playlist id is used as the activity's class name within this app.
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
        // replaced each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast of this service carries category DEFAULT, so receivers filter on it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given object itself, so the screen and the service share one current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in ms, -1 when none is known (nothing prepared).
     */
    public int getCurrentPosition() {
        // Only Playing and Paused have a prepared player; Preparing and Stopped give -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, -1 when none is known.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track comes over the network rather than from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            // Ignored unless Playing or Paused; each seek is followed by a POSITION_CHANGED
            // broadcast.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
