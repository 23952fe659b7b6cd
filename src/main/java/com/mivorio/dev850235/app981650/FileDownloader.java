/*
 * Downloads one file per queued request on the service's worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast copies the request's extras, so receivers can match it to their request. Cancel
 * requests are handled on the main thread in onStartCommand, which compares them with the download
 * in progress and sets the shared volatile flags. The worker sees those flags through the progress
 * listener and again after the fetch ends. Requests are handled one at a time, so the fields
 * always describe the latest download.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Created in onCreate; every broadcast method depends on it, so none may run before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Set from each request's timestamp extra, with 0 when it has none. onStartCommand compares
     * cancel requests against it to spot stale ones.
     */
    private volatile long timestamp;

    /**
     * Written by the worker thread and read by onStartCommand on the main thread, which is why it
     * is volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;

    /**
     * Replaced for each fetch; onStartCommand and onDestroy set its own cancelled flag so a
     * running fetch learns of the cancel at its next progress report.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the active listener as cancelled, so a fetch still running
        // when the service is destroyed reports cancellation at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // onStartCommand has already handled a cancel request; it also reaches this queue, where
        // it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters),intent);
            return;
        }

        File file = downloadFile(fromUri,toPath,acceptHeader,unacceptableMimeTypes,overwrite,intent);

        // Checked before the file result, so a cancelled download broadcasts CANCELLED, not
        // DOWNLOADED. A null file with no cancel means an error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri,intent);
        }
        else if (file != null) {
            broadcastDownloaded(fromUri,file.getAbsolutePath(),intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent has no action, so it is passed straight to the normal queueing.
        if (intent == null) {
            return super.onStartCommand(intent,flags,startId);
        }

        String action = intent.getAction();
        if (!(action != null && action.equals(ACTION_CANCEL))) {
            return super.onStartCommand(intent,flags,startId);
        }

        // A cancel with no uri extra cancels whatever is downloading. One that names a uri acts
        // only if it matches the current uri and is not older than the current download.
        String intentFromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // a cancel request older than the current download does not apply to it
        boolean isValidTimestamp = (intentTimestamp != 0L && timestamp != 0L && intentTimestamp < timestamp) ? false : true;

        // Timestamp example: with the current download at 200, a cancel stamped 150 fails
        // isValidTimestamp and is ignored, while one stamped 250 or 0 is accepted.
        if (intentFromUri != null &&
                (intentFromUri.length() == 0 || !intentFromUri.equals(fromUri) || !isValidTimestamp)) {
            // do nothing
        }
        else {
            cancelled = true;
            if (progressListener != null) {
                progressListener.cancelled = true;
            }
            broadcastCancelled(fromUri,intent);
            // Stops the service after cancelling. The cancel intent is still passed on below and
            // reaches onHandleIntent, which skips it.
            stopSelf();
        }

        return super.onStartCommand(intent,flags,startId);
    }

    private File downloadFile(
            String fromUri,
            String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // When toPath is a directory, the file name is guessed from the uri and the file is placed
        // inside that directory.
        if (file.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file,guessedFilename);
        }

        // With overwrite off, an existing file is returned unchanged and no request is made.
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, a single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String toFullPath = file.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI,fromUri);
            broadcast.putExtra(EXTRA_TO_PATH,toFullPath);
            broadcastManager.sendBroadcast(broadcast);

            // A fresh listener per download starts with cancelled false, so an earlier cancel flag
            // on the old listener cannot stop this fetch.
            progressListener = new DownloadProgressListener(fromUri,new Intent(intent));
            FileFetcher.fetch(fromUri,file,acceptHeader,unacceptableMimeTypes, progressListener);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        }
        finally {
            // Runs on success and on failure, so the lock is never left held after a download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI,fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI,fromUri);
        broadcast.putExtra(EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI,fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private final class DownloadProgressListener implements FileFetcher.FetchCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        // report progress every 5% of the total, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // Example: a 100 MiB total gives 5% of 5,242,880 bytes, above the floor, while a 10
            // MiB total gives 524,288 and falls back to 2,097,152. An unknown total of 0 also uses
            // the 2 MiB floor.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Called before progress is reported, so getChunkSize and progress broadcasts use the
            // real total.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // Once cancelled, no further progress is broadcast, and the true result is returned to
            // the fetcher.
            if (!cancelled) {
                broadcastProgress(fromUri,progressBytes,totalBytes,originalIntent);
            }
            return cancelled;
        }

    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI,fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES,progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES,totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers filter on these actions; each carries the request extras plus the uri, and the
     * stage's own extras.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev850235.app981650.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev850235.app981650.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev850235.app981650.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev850235.app981650.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev850235.app981650.FileDownloader.broadcast.PROGRESS";

    public static final String ACTION_CANCEL = "com.mivorio.dev850235.app981650.FileDownloader.action.CANCEL";

    /**
     * Request extras are private, and the request intents that carry them are built inside this
     * class.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev850235.app981650.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev850235.app981650.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev850235.app981650.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev850235.app981650.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev850235.app981650.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev850235.app981650.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev850235.app981650.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev850235.app981650.extra.TIMESTAMP";

}
