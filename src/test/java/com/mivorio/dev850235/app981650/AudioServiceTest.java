/*
 * Drives AudioService and SetRingtoneService with the same intents the app sends, records every
 * local broadcast they emit, and checks the order of those broadcasts. setUp does four things: it
 * makes every MediaPlayer source last one second and logs each source, registers one receiver for
 * all service and ringtone actions, builds a two-track playlist, and reaches the service through
 * its binder. Each step goes through start(), which calls onStartCommand and then idles the main
 * looper. That lets posted work and broadcast delivery finish before taken() reads and clears what
 * arrived. tearDown empties the cache registry that one test fills.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService sent the intents the screens, the ad helper and AudioCacheService's autoplay send,
 * and SetRingtoneService sent a screen's set-sound request. The host's part, the media a
 * MediaPlayer finds (one second of audio for every source), is set here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra name used below, e.g. P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev850235.app981650.";
    private static final String REMOTE = "http://localhost:18650/files/bell-a.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; taken() drains this list, so each assertion sees only what came
     * after the previous drain.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every DataSource the MediaPlayer shadow was asked about, in order; the last entry shows
     * whether the latest track came from the cache, the assets or the remote uri.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * A strong reference kept for the test, because the binder only holds a weak one.
     */
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // preparing ends during the same idle and endOfTrack's 1000 ms reaches completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        // The five AudioService broadcasts; taken() shortens each to its last dotted segment.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Ringtone results go into the same list, so the ringtone test reads them through taken()
        // as well.
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why every step below idles
        // that looper before reading broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Index 0 is the bundled asset "chime-a.wav" titled "Chime A"; index 1 is the remote file
        // REMOTE titled "Bell A", which no cache holds until a test adds it.
        playlist = new Playlist.PlaylistExpander(P + "Audio539983", "Audio539983/playlist_981650_850235")
                .expand(new String[] {"chime-a.wav", REMOTE}, new String[] {"Chime A", "Bell A"},
                        new String[] {"", ""}, new String[] {"asset", "file"})
                .build();
        // Bound as the screens bind: the service comes through the binder's weak reference.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The START intent is the one the screens bind with; onBind returns a ServiceBinder whose
        // weak serviceRef leads back to the created instance.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Clears the registry entry for "audio_cache.dat" so a map put by one test cannot make a
        // later test play from the cache.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Starts the service with an intent, as startService does, and runs the main looper. */
    private void start(Intent intent) {
        // Flags 0 and start id 1 on every call; the idle then runs what the command posted and
        // delivers the resulting broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        start(new Intent(action, null, app, service.getClass()));
    }

    /** The play button's and a tapped row's intent: the playlist goes to the service first. */
    private void play(int index) {
        // The service must hold the playlist, a zero start position and no resume flag before the
        // play intent arrives, as the screens arrange it.
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setResumePlayback(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Player type 0, the value both play paths in these tests use.
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        start(intent);
    }

    private void endOfTrack() {
        // Advances the clock by exactly the 1000 ms duration from setUp, so the current track's
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The broadcasts since the last call, as "ACTION" or "ACTION:extra". */
    private List<String> taken() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // E.g. "...broadcast.STATE_CHANGED" with STATE extra Playing becomes
            // "STATE_CHANGED:Playing", and "...SetRingtoneService.ERROR" becomes "ERROR".
            String name = action.substring(action.lastIndexOf('.') + 1);
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    // Each extra present is appended through string concatenation, so enum states
                    // appear by name and positions as numbers, e.g. "POSITION_CHANGED:400".
                    name += ":" + intent.getExtras().get(P + "extra." + extra);
                }
            }
            names.add(name);
        }
        broadcasts.clear();
        return names;
    }

    private List<String> list(String... names) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            result.add(name);
        }
        return result;
    }

    @Test
    public void playsPausesResumesSkipsAndStopsThroughTheScreensIntents() {
        play(0);
        // A first play announces the title and track before the state moves from Preparing to
        // Playing.
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED:Chime A", "TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), taken());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        // While playing, the notification's tap opens the playlist's screen.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio539983", tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("fromNotification"));

        // The idle is needed because the position broadcast is delivered on the main looper.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list("POSITION_CHANGED:400"), taken());
        send(service.getPauseAction());
        assertEquals(list("STATE_CHANGED:Paused"), taken());
        // Pausing leaves the foreground state while the track stays loaded.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The play button sends the current index: the paused track resumes where it was.
        play(0);
        assertEquals(list("STATE_CHANGED:Playing"), taken());
        assertEquals(400, service.getCurrentPosition());

        send(service.getNextAction());
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED:Bell A", "TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), taken());
        assertEquals(1, playlist.getCurrentIndex());
        // A remote file not in the cache is streamed from its uri.
        assertTrue(service.isStreaming());
        // No cache map is registered, so the remote track's source is its uri.
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));
        send(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // Drains the previous-track broadcasts; only the stop that follows is checked.
        taken();

        send(service.getStopAction());
        assertEquals(list("STATE_CHANGED:Stopped"), taken());
        assertFalse(service.hasCurrentTrack());
        // Once no track is loaded, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        play(0);
        // The chime's 1000 ms end moves playback on to index 1 under the repeat mode setUp left in
        // place.
        endOfTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The last track's end under that mode stops playback instead of wrapping.
        endOfTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // Under ALL_TRACKS, the end of the last track (index 1) wraps to index 0 and keeps
        // playing.
        endOfTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        taken();
        endOfTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // Repeating one track sends no broadcast at all, not even a new track or state.
        assertEquals(list(), taken());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithItsError() {
        // Loading this source now throws, so the remote track fails at its first step.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        play(1);
        // Title and track are announced before the failure, then Stopped, then an error naming the
        // title.
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED:Bell A", "TRACK_CHANGED", "STATE_CHANGED:Stopped", "ERROR:Unable to play Bell A"), taken());
    }

    @Test
    public void theAdPausesOnlyWhatPlaysAndResumesOnlyThePausedItem() {
        // With nothing playing, the ad's pause request changes nothing and sends nothing.
        send(P + "audio.action.PAUSE_IF_PLAYING");
        assertEquals(list(), taken());

        play(0);
        taken();
        send(P + "audio.action.PAUSE_IF_PLAYING");
        // The ad helper keeps the item of the Paused broadcast and sends it back.
        AudioItem paused = broadcasts.get(0).getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals(list("STATE_CHANGED:Paused"), taken());
        assertEquals("chime-a.wav", paused.uri);

        Intent other = new Intent(P + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(1));
        // A resume for a different item is ignored, so the chime stays paused.
        start(other);
        assertTrue(service.isPaused());
        Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        resume.putExtra(P + "extra.AUDIO_ITEM", paused);
        start(resume);
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistAndPlaysTheCachedTrack() throws Exception {
        // Writes the playlist to the file name the load intent names below.
        new Playlist.PlaylistFile(playlist).save(app, "Audio539983_playlist.json");
        // AudioCacheService's current map has the track downloaded.
        AudioCacheMap cache = new AudioCacheMap(null);
        // Marks REMOTE as downloaded under a generated file name, so the service should read the
        // file instead of streaming it.
        cache.setFilename(REMOTE, cache.generateFilename(REMOTE));
        cache.setDownloaded(REMOTE, true);
        File cached = new File(cache.getFilePath(REMOTE));
        cached.getParentFile().mkdirs();
        // An empty file is enough: it only has to exist at the cached path.
        new FileOutputStream(cached).close();
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        // The autoplay intent a screen gives AudioCacheService, fired when the download is done.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", P + "Audio539983");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio539983_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Bell A");
        Intent load = Audio539983_PlaylistManager.createLoadIntent(app, "Audio539983_playlist.json");
        // The immutable PendingIntent is what the service fires to get the playlist loaded.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        start(play);
        // Only the title goes out and the service stays stopped: it cannot play until the playlist
        // arrives.
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED:Bell A"), taken());
        assertTrue(service.isStopped());

        // The manager runs the load intent the service sent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(Audio539983_PlaylistManager.class.getName(), sent.getComponent().getClassName());
        // Runs the manager's load synchronously on the test thread.
        Robolectric.buildIntentService(Audio539983_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        // Delivers the manager's result to the service, which then plays index 1.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(P + "Audio539983", service.getPlaylist().id);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The last source is the cached file's path, not the uri.
        assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void setRingtoneServiceSetsAnAssetAsAlarmAndRefusesALiveStream() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Runs the request directly, with item 0 (the bundled asset) and the alarm type.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(list("RINGTONE_SET"), taken());
        // The default alarm is the media store's copy of the asset.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = app.getAssets().open("Audio539983/chime-a.wav");
             InputStream copy = app.getContentResolver().openInputStream(alarm);
             Cursor row = app.getContentResolver().query(alarm, new String[] {"is_alarm", "relative_path"}, null, null, null)) {
            // The default alarm's content must equal the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // The media store row is flagged as an alarm and placed under an Alarms relative path.
            assertTrue(row.getString(1).startsWith("Alarms"));
        }

        // A STREAM item, which the service must refuse.
        AudioItem stream = new AudioItem("http://localhost:18650/live.wav", "Live", "", AudioItem.TrackType.STREAM);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", stream);
        // The ringtone type is used here so the null check below shows that nothing was stored for
        // it.
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list("ERROR:A live stream cannot be set as ringtone"), taken());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
