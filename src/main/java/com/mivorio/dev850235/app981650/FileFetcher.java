/*
 * Copies an HTTP response body into a file in one blocking call. fetch opens the connection and
 * rejects unwanted MIME types before anything is written. It then copies the body into a sibling
 * .part file in 8 KiB reads and reports progress through the callback at each chunk threshold; the
 * callback can stop the copy. Only a complete copy is renamed onto the target, and the connection
 * is disconnected on every path.
 */
package com.mivorio.dev850235.app981650;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting its progress to a FetchCallback, which can stop
 * it.
 */
public final class FileFetcher {

    public interface FetchCallback {
        /** The number of bytes between two progress reports. */
        int getChunkSize();

        /** The length the server gives, -1 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the fetch. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptHeader as the Accept header. An error status, or a response whose MIME type is
     * one of unacceptableMimeTypes (such as an HTML error page), throws an IOException and
     * writes nothing.
     */
    public static void fetch(String fromUri, File file, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, FetchCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getInputStream throws an IOException for an HTTP error status, so no file is created
            // in that case.
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            // Parameters after the semicolon are dropped and the type is lowercased, so
            // "text/HTML; charset=utf-8" compares as text/html.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());
            // The body goes to a ".part" file that is renamed once complete, so a stopped or
            // failed fetch never leaves a partial file under the name a later download would
            // take as already done.
            File partFile = new File(file.getPath() + ".part");
            OutputStream out = new FileOutputStream(partFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // A report fires at the first read that reaches each threshold, and the next
                // threshold counts on from there. With a chunk size of 100000 and full 8192-byte
                // reads, the first report comes at 106496 bytes.
                long nextReport = callback.getChunkSize();
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        // A true return ends the loop before the next read; the bytes already
                        // written are then discarded with the part file.
                        stopped = callback.onProgress(progressBytes);
                        nextReport = progressBytes + callback.getChunkSize();
                    }
                }
                complete = !stopped;
            } finally {
                out.close();
                if (!complete) {
                    partFile.delete();
                }
            }
            // renameTo returns false instead of throwing, so its failure is turned into an
            // IOException here.
            if (complete && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
