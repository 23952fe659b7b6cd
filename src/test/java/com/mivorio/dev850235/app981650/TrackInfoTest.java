/*
 * Tests three background tasks by what they report to one Recorder. Downloader runs against a
 * loopback HttpServer that serves a status page. The two metadata tasks run against tags
 * registered with Robolectric's retriever shadow. The server's handler and the test meet through
 * two latches, so a test can catch a download in the middle of its request. Every test calls
 * settle before it reads the recorded calls.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records what the tasks report, in order. */
    private static final class Recorder implements Downloader.DownloadListener, TrackInfoListener {
        /**
         * A download adds the URL and then the result or code. An error followed by a null result
         * therefore reads [url, code, url, null].
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onDownloadComplete(String url, DownloadResult result) {
            calls.add(url);
            calls.add(result);
        }

        @Override
        public void onDownloadError(String url, int code) {
            calls.add(url);
            calls.add(code);
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            calls.add(info);
        }
    }

    private HttpServer server;
    /**
     * Opens when the handler receives a request. JUnit builds a new test object for each test, so
     * each test starts with both latches closed.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the handler's reply until it is counted down. Once it is open, later count downs do
     * nothing, so a second server in the same test replies at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the page with the status at /7.html on loopback, once answer opens; gives a stream URL there. */
    private String serve(final int status, final String page) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back for the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    /** Waits until the background work of every task started so far is over, then runs what it posted. */
    private static void settle() throws Exception {
        // SERIAL_EXECUTOR, which execute uses, runs one task at a time in order. The empty barrier
        // therefore runs only after every task queued before it, and get blocks until then. Idling
        // the main looper afterwards runs the results those tasks posted to the listener.
        FutureTask<Void> barrier = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                return null;
            }
        });
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> download(String url) throws Exception {
        // Opening answer first lets the server reply without waiting.
        answer.countDown();
        Recorder recorder = new Recorder();
        new Downloader(recorder).execute(url);
        settle();
        return recorder.calls;
    }

    @Test
    public void statusPageGivesEveryFigure() throws Exception {
        // The first six comma fields are the current, online, peak, maximum and unique listener
        // counts and the bitrate. The rest, commas and all, is the title, with &amp; decoded.
        String url = serve(200, "<html><head></head><body>12,1,40,100,9,128,Ann &amp; Bo - Song, Live</body></html>");
        List<Object> calls = download(url);
        assertEquals(2, calls.size());
        assertEquals(url, calls.get(0));
        DownloadResult result = (DownloadResult) calls.get(1);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Ann & Bo - Song, Live", result.getSongTitle());
    }

    @Test
    public void failuresGiveTheirCodeThenNoResult() throws Exception {
        String url = serve(200, "<html><body>It works!</body></html>");
        // A page without the figures gives -1, status 500 gives -3 and a refused connection gives
        // -2. Each is followed by a null result.
        assertEquals(Arrays.asList(url, -1, url, null), download(url));
        // serve replaces the server field, so each server is stopped here; stopServer stops only
        // the last one.
        server.stop(0);

        url = serve(500, "");
        assertEquals(Arrays.asList(url, -3, url, null), download(url));
        // Nothing listens on the port once the server is gone.
        server.stop(0);
        assertEquals(Arrays.asList(url, -2, url, null), download(url));
    }

    @Test
    public void cancelledDownloadReportsNothing() throws Exception {
        Recorder recorder = new Recorder();
        Downloader downloader = new Downloader(recorder);
        downloader.execute(serve(200, "<body>1,1,1,1,1,1,Song</body>"));
        // Waiting until the handler has the request makes the cancel fall while the download is
        // under way. Opening answer afterwards lets the handler finish rather than wait for ever.
        requested.await();
        downloader.cancel(true);
        answer.countDown();
        settle();
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void tagsOfAFileAndOfAnAsset() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        File file = File.createTempFile("asset", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow looks tags up by data source. The album is therefore registered under the
        // asset's descriptor with the same start 0 and length 10 the asset was created with.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, 10),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");

        Recorder recorder = new Recorder();
        new FileMetadataTask(recorder).execute(path);
        new AssetMetadataTask(recorder).execute(asset);
        settle();

        // Both tasks run on the serial executor, so the file task's report comes first.
        TrackInfo fileTags = (TrackInfo) recorder.calls.get(0);
        assertEquals(Arrays.asList("Song", "Ann", "First", "1999", "Jazz"),
                Arrays.asList(fileTags.title, fileTags.artist, fileTags.album, fileTags.year, fileTags.genre));
        TrackInfo assetTags = (TrackInfo) recorder.calls.get(1);
        assertEquals("Bundled", assetTags.album);
        assertNull(assetTags.title);
    }
}
