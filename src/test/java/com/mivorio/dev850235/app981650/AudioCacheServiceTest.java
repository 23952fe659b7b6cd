/*
 * Tests AudioCacheService, FileDownloader, AudioCacheSaver and AudioCacheLoader together against a
 * loopback HttpServer. The server sends a 5 MiB track, an 8 MiB track that stalls after 3 MiB, and
 * an HTML page. runStartedServices hands each intent the app starts to its service, one at a time
 * with the main looper idled between them. A receiver records the cache and downloader broadcasts
 * in broadcasts for the assertions. Each test gets a new service from setUp; tearDown frees any
 * stalled response, stops the server, destroys the service and puts a null map for
 * audio_cache.dat.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track cache as the screens use it: AudioCacheService started with their DOWNLOAD and DELETE
 * intents (or called through its bound API), FileDownloader fetching from a loopback HTTP server,
 * and the saver and loader services writing and reading the cache index.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the app's actions and extras, for example P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev850235.app981650.";
    /**
     * One MiB is 1,048,576 bytes; the sizes below are multiples of it.
     */
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the filter lets through, in arrival order; received() picks them out by
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    // Intents for services outside the cache, such as the autoplay PLAY for AudioService.
    private final List<Intent> otherServices = new ArrayList<Intent>();
    /**
     * It stays at 1 until a test or tearDown counts it down, which holds the slow response after 3
     * MiB.
     */
    private final CountDownLatch releaseSlowTrack = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Raised for each intent handed to the service, so every onStartCommand gets a new id, as from
     * the system.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The cache directory lies on external storage, which the host reports as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", 5 * MIB, false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", 8 * MIB, true));
        // An HTML type with a 100-byte body, so the download is refused for its type.
        server.createContext("/missing.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", 100, false));
        server.start();

        IntentFilter filter = new IntentFilter();
        // One action for each cache outcome, each being P + "AudioCache.broadcast." + the name.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent with CATEGORY_DEFAULT matches only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate; after that the test calls the service directly and through
        // runStartedServices.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting in respond before the server stops.
        releaseSlowTrack.countDown();
        server.stop(0);
        // Its receivers would otherwise hear the next test's downloads.
        service.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void respond(HttpExchange exchange, String contentType, int length, boolean holdAfter3MiB) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The declared length equals the bytes written below, so the client sees a complete body.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream body = exchange.getResponseBody()) {
            // Quarter-MiB chunks: 5 MiB goes out as 20 writes.
            byte[] chunk = new byte[MIB / 4];
            for (int sent = 0; sent < length; sent += chunk.length) {
                // The pause falls after 12 chunks (3 MiB), once they are flushed, and lasts until
                // the latch opens or 10 seconds pass.
                if (holdAfter3MiB && sent == 3 * MIB) {
                    body.flush();
                    releaseSlowTrack.await(10, TimeUnit.SECONDS);
                }
                // The last write is cut to what is left; the 100-byte page goes out as one
                // 100-byte write.
                body.write(chunk, 0, Math.min(chunk.length, length - sent));
            }
        } catch (IOException | InterruptedException e) {
            // The client stopped reading.
        }
    }

    private String url(String path) {
        // An absolute URL on the port the server picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The DOWNLOAD intent of the screens' "download" and "download and play" items. */
    private Intent downloadIntent(String uri, PendingIntent autoPlayIntent) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // AUTOPLAY is derived from whether an autoplay intent is given, so the two extras always
        // agree.
        intent.putExtra(P + "extra.AUTOPLAY", autoPlayIntent != null);
        if (autoPlayIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        return intent;
    }

    /**
     * Hands every intent the app has started to its service, as the system would, and lets the
     * local broadcasts through, until no intent is left. IntentServices handle theirs at once.
     */
    private void runStartedServices() {
        // Idles first, so broadcasts and work posted by the test's own calls are delivered before
        // any service runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes one intent, and services started while handling it are picked up by
        // the same loop; the loop ends when none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // Every cache intent goes to the one service from setUp, with a rising start id.
                service.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                // Each IntentService gets a new instance, and onHandleIntent runs on this thread,
                // so its work is done when the call returns.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Kept for assertions and not run, such as the autoplay PLAY for AudioService.
                otherServices.add(intent);
            }
            // Delivers what the handled intent broadcast or posted before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for at most 10 seconds and fails with "timed out" after that.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Idling between polls delivers broadcasts posted from other threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndFiresTheAutoplayIntent() {
        String uri = url("/track.mp3");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        // A PLAY for AudioService with track index 2, wrapped in an immutable PendingIntent for
        // the cache service to fire after the download.
        PendingIntent autoPlayIntent = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);

        app.startService(downloadIntent(uri, autoPlayIntent));
        runStartedServices();

        File file = new File(service.getFilePath(uri));
        // The whole 5 MiB body was written to the cache path.
        assertEquals(5 * MIB, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // Progress every 2 MiB, as 5% of 5 MiB is less.
        assertEquals(2, received(P + "FileDownloader.broadcast.PROGRESS").size());
        // The DOWNLOADED broadcast reports the same path that getFilePath gives.
        assertEquals(file.getPath(), received(P + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // Exactly one PLAY was started, and it carries track index 2.
        assertEquals(1, otherServices.size());
        assertEquals(2, otherServices.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        // The service left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Download and play of the cached track plays it without downloading it again.
        app.startService(downloadIntent(uri, autoPlayIntent));
        runStartedServices();
        // A second request finds the track cached and reports ALREADY_IN_CACHE instead of
        // downloading it.
        assertEquals(1, received(P + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        // The autoplay still fires, so a second PLAY is started.
        assertEquals(2, otherServices.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        app.startService(downloadIntent(uri, null));
        // The cache service handles the DOWNLOAD by hand, which starts the downloader.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The downloader runs its queue on its own thread, as on a device.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Unlike the direct onHandleIntent calls in runStartedServices, onStartCommand queues the
        // intent for the IntentService's worker thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The first progress report (at 2 MiB) shows the download under way.
        await(() -> !received(P + "FileDownloader.broadcast.PROGRESS").isEmpty());
        // The item reads DOWNLOADING while the response is stalled.
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);

        // cancelDownload starts the downloader again with a cancel.
        service.cancelDownload(uri);
        // Given as start id 2, the cancel waits in the queue behind the running download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the stalled response go on, so the running download can end.
        releaseSlowTrack.countDown();
        // Both requests are through the downloader's queue.
        await(() -> shadowOf(downloader).getStopSelfId() == 2);
        // The CANCELLED broadcast was posted before that stop; deliver it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        String path = service.getFilePath(uri);
        // A cancel leaves neither the file nor its .part file.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // A cancel is not reported as an error.
        assertTrue(received(P + "AudioCache.broadcast.ERROR").isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelWithNothingNamedStopsTheDownloader() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // ACTION_CANCEL with no data names no download, and the downloader stops itself.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 1);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void aRefusedMimeTypeIsAnErrorWithoutAFile() {
        String uri = url("/missing.mp3");
        app.startService(downloadIntent(uri, null));
        // The server sends /missing.mp3 as text/html.
        runStartedServices();

        // The item is marked ERROR and no file is left behind.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        Intent error = received(P + "AudioCache.broadcast.ERROR").get(0);
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The error message names the refused type.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/track.mp3");
        // Gives the item a filename and marks it cached, then creates an empty file at its path so
        // DELETE has something to remove.
        service.cache.setFilename(uri, service.cache.generateFilename(uri));
        service.setItemFlag(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        app.startService(delete);
        runStartedServices();
        // DELETED may arrive after runStartedServices returns, so the test waits for it.
        await(() -> !received(P + "AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After the delete, the item stays in the cache as READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void theSavedCacheIndexLoadsWithTheSameItems() {
        String uri = url("/track.mp3");
        // A screen bound to the service names the shared cache file first.
        service.switchFile("audio_cache.dat");
        runStartedServices();
        // Each stored field gets a value other than its default (PAUSED, cached, progress 61000, a
        // filename), so the reload can be checked field by field.
        service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        service.setItemFlag(uri, true);
        service.setItemProgress(uri, 61000);
        service.cache.setFilename(uri, "track.mp3");
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        runStartedServices();
        // SAVE_CACHE went through the saver, which broadcast SAVED once.
        assertEquals(1, received(P + "AudioCache.broadcast.SAVED").size());

        // A new service, with no map left in memory, loads the file.
        service.onDestroy();
        runStartedServices();
        // Puts a null map for the file, so the new service has to read it from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchFile("audio_cache.dat");
        runStartedServices();

        // Naming the file made the loader read it and broadcast LOADED once.
        assertEquals(1, received(P + "AudioCache.broadcast.LOADED").size());
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals("track.mp3", item.fileName);
        assertTrue(item.cached);
        // Every field set before the save is the same after the load.
        assertEquals(61000, item.progress);
    }
}
