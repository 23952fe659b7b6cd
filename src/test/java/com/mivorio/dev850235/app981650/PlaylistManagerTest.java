/*
 * Runs the same tests against each screen's playlist manager, an IntentService subclass found by
 * reflection from the screen name. setUp builds the manager, reads its action prefix and records
 * every local broadcast the manager sends. handle calls onHandleIntent directly on the test thread
 * and then drains the main looper so those broadcasts arrive. The tests cover LOAD of fresh,
 * stale, missing and unreadable files; EXPAND against a local static web server followed by SAVE
 * and LOAD; a failed expansion; and CANCEL before or during an expansion. The manager's current
 * playlist is static and is read and set through its private accessors.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import webhost.StaticWebServer;

/**
 * Each screen's playlist manager, sent the intents its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key the manager reads or writes, such as FILENAME and STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev850235.app981650.PlaylistManager.extra.";
    /**
     * Every request names this file, and the unreadable-file case overwrites it through
     * openFileOutput in the app's private files directory.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio539983"}, {"Audio539988"}, {"Audio590252"},
                {"Audio590254"}, {"Audio590255"}, {"Audio590841"}});
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<?> managerClass;
    private IntentService manager;
    private String prefix;
    private HttpServer server;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Manager classes follow the pattern package + "." + screen + "_PlaylistManager". A screen
        // without such a class fails here with ClassNotFoundException.
        managerClass = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        // create() runs the service's onCreate before any test sends it a request or a start
        // command.
        manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
        // getActionPrefix is static, hence the null target; every action and broadcast name built
        // below starts with it.
        prefix = (String) managerClass.getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent carrying the DEFAULT category matches only a filter that lists it, so listing
        // DEFAULT lets such broadcasts in.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stopped with no delay, so a later test can start its own server.
            server.stop(0);
        }
    }

    private Intent request(String action) {
        // An explicit intent: the prefixed action, the manager's class as the component, and the
        // shared FILENAME extra.
        return new Intent(prefix + "action." + action, null, context, managerClass).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandRequest() {
        // With SAVE_AFTER_EXPANDING, a successful expansion is followed by PLAYLIST_SAVED as the
        // last broadcast. The track arrays are screen 539983's for every parameter; PlaylistTest
        // shows that these arrays are expandable.
        return request("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539983_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539983_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539983_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539983_track_types);
    }

    /** What the IntentService worker does with a queued intent; broadcasts are then delivered. */
    private void handle(Intent intent) throws Exception {
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is not public, so reflection needs setAccessible.
        onHandleIntent.setAccessible(true);
        // Runs on the test thread rather than the IntentService worker, so the whole request
        // completes before this returns.
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are delivered through the main looper, so idling it fills broadcasts
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        Method setter = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setter.setAccessible(true);
        // A static setter, hence the null target.
        setter.invoke(null, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        Method getter = managerClass.getDeclaredMethod("getCurrentPlaylist");
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    private Playlist prototype() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // Only name, id, source and repeat mode are set; no tracks are added, so EXPAND has to
        // supply them.
        expander.name = screen + "/playlist_981650_850235";
        expander.id = "com.mivorio.dev850235.app981650." + screen;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private Intent last() {
        // Throws if nothing has been broadcast yet, so callers rely on at least one broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertLast(String broadcast, String status) {
        assertEquals(prefix + "broadcast." + broadcast, last().getAction());
        // The manager also keeps its last status under STATUS in a per-screen preferences file;
        // mode 0 is private.
        assertEquals(status, context.getSharedPreferences("com.mivorio.dev850235.app981650." + screen + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        handle(request("LOAD"));
        // With no saved file, LOAD reports NOT_FOUND both in preferences and in the broadcast's
        // STATUS extra.
        assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = prototype();
        setCurrentPlaylist(playlist);
        handle(request("SAVE"));
        assertLast("PLAYLIST_SAVED", "SAVED");
        handle(request("LOAD"));
        assertLast("PLAYLIST_LOADED", "FRESH");
        assertEquals(playlist.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Older than the default maximum age of one day.
        playlist.timestamp -= 2 * 24 * 60 * 60 * 1000L;
        setCurrentPlaylist(playlist);
        handle(request("SAVE"));
        handle(request("LOAD"));
        assertLast("PLAYLIST_NOT_LOADED", "STALE");
        // A maximum age of 0 accepts any age.
        handle(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertLast("PLAYLIST_LOADED", "FRESH");

        // Overwrites the saved file with text that does not parse as a playlist.
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(request("LOAD"));
        assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesThePlaylistEntrySavesItAndLoadsTheSameTracks() throws Exception {
        // The second argument is the request hook that cancelStopsARunningExpansion uses to hold a
        // request; here it is null.
        server = StaticWebServer.start(new File(StaticWebServer.DEFAULT_ROOT), null);
        Playlist prototype = prototype();
        setCurrentPlaylist(prototype);
        // The player holds the list while no screen is there to hand it the expanded one.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(prototype);
        handle(expandRequest());
        // The service is destroyed only after the expansion, so it still holds the list when the
        // manager hands over the expanded one.
        audio.onDestroy();
        // PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED comes last.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertLast("PLAYLIST_SAVED", "SAVED");
        Playlist expanded = getCurrentPlaylist();
        assertEquals(expanded, audio.getPlaylist());
        // audioFolder takes the tested screen's name even though the tracks come from 539983's
        // arrays.
        assertEquals(screen, expanded.audioFolder);
        // The asset and the file, then the radio playlist's two entries.
        assertEquals(Arrays.asList("chime-a.wav", "http://localhost:18650/files/bell-a.wav",
                "http://localhost:18650/files/bell-g.wav", "http://localhost:18650/live.wav"), uris(expanded));
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.FILE, AudioItem.TrackType.FILE,
                AudioItem.TrackType.STREAM), types(expanded));
        assertEquals("Bell G (from the radio playlist)", expanded.getItem(2).title);

        // Clearing the static playlist means the next LOAD can take its result only from the saved
        // file.
        setCurrentPlaylist(null);
        handle(request("LOAD"));
        assertLast("PLAYLIST_LOADED", "FRESH");
        Playlist loaded = getCurrentPlaylist();
        // loaded and expanded are different objects, so they are compared with isEqualTo (id and
        // track order) and then field by field.
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(types(expanded), types(loaded));
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(expanded.audioFolder, loaded.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void expandFailsWhenThePlaylistEntryCannotBeFetched() throws Exception {
        // No server is started, so fetching the playlist entry fails.
        setCurrentPlaylist(prototype());
        handle(expandRequest());
        assertLast("ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void aCancelBeforeAnExpansionIsReportedOnce() throws Exception {
        setCurrentPlaylist(prototype());
        // CANCEL goes through onStartCommand rather than onHandleIntent, so it is seen at once,
        // ahead of the EXPAND that follows.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, managerClass), 0, 2);
        handle(expandRequest());
        // Only one broadcast arrives: the cancelled EXPAND reports CANCELLED_EXPANDING, and the
        // cancel itself sends nothing.
        assertEquals(1, broadcasts.size());
        assertLast("ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        // The server holds the playlist request until the test releases it.
        server = StaticWebServer.start(new File(StaticWebServer.DEFAULT_ROOT), command -> {
            requested.countDown();
            new Thread(() -> {
                try {
                    released.await();
                } catch (InterruptedException ignored) {
                }
                command.run();
            }).start();
        });
        Playlist prototype = prototype();
        setCurrentPlaylist(prototype);
        final Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        final Intent expand = expandRequest();
        // onHandleIntent runs on its own thread here because it blocks on the held request while
        // the test thread sends CANCEL.
        Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(manager, expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Waits until the server holds the request, so CANCEL arrives during the expansion rather
        // than before it.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, managerClass), 0, 2);
        // Waits at most ten seconds; a worker still alive after that fails the next assertion.
        worker.join(10000);
        // Cancelling cut the held request off.
        assertFalse(worker.isAlive());
        // The held server thread is released only now, after the worker has ended without it.
        released.countDown();
        // Broadcasts sent from the worker thread are delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("ERROR", "CANCELLED_EXPANDING");
        assertEquals(prototype.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expansion leaves the static current playlist as the prototype.
        assertEquals(prototype, getCurrentPlaylist());
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            uris.add(item.uri);
        }
        return uris;
    }

    private static List<AudioItem.TrackType> types(Playlist playlist) {
        List<AudioItem.TrackType> types = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            types.add(item.trackType);
        }
        return types;
    }
}
