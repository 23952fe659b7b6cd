/*
 * Fetches a stream host's status line in the background and hands the figures, or an error code,
 * to a listener on the main thread. doInBackground resolves the status page against the stream URL
 * and reads it with ten-second timeouts. It takes the text between the body tags and splits it
 * into seven fields for DownloadResult. Any failure leaves a code in errorCode and returns null.
 * onPostExecute then reads url and errorCode, which the background step set, and calls the
 * listener, error callback first.
 */
package com.mivorio.dev850235.app981650;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the status page of a live stream's host off the main thread. A SHOUTcast host serves
 * it at /7.html: one comma-separated line of current listeners, status, peak, max and unique
 * listeners, bitrate and song title. The listener gets the figures, or an error code followed by a
 * null result; a cancelled download reports nothing.
 */
final class Downloader extends LoadTask<String, DownloadResult> {

    /**
     * Receives the status of a stream on the main thread, with the stream's URL as it was given to
     * execute.
     */
    interface DownloadListener {

        /**
         * The status of the stream; null right after {@link #onDownloadError}.
         */
        void onDownloadComplete(String url, DownloadResult result);

        /**
         * The status could not be had: -1 the host answered with something that is not a status
         * page, -2 the host could not be reached, -3 the host answered with an HTTP error.
         */
        void onDownloadError(String url, int code);
    }

    /**
     * DOTALL lets the body span several lines, and case is ignored so an upper-case BODY tag
     * matches too; the greedy group runs to the last closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; an AsyncTask executes only once, so one
     * task serves one URL.
     */
    private String url;
    /**
     * Meaningful only when the result is null, and then it holds -1, -2 or -3 as the listener
     * describes.
     */
    private int errorCode;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // The status page sits at the root of the stream's host, whatever the stream's path.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Asked without a browser's name, a SHOUTcast host answers with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // getResponseCode sends the request, so an unreachable host throws here and ends
                // up in the outer catch as -2.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                page = read(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (body.find()) {
            // The song title comes last and may itself hold commas.
            String[] fields = body.group(1).split(",", 7);
            try {
                if (fields.length == 7) {
                    return new DownloadResult(fields);
                }
            } catch (NumberFormatException e) {
                // A figure that is not a number: this is no status page either.
            }
        }
        errorCode = -1;
        return null;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((count = reader.read(buffer)) > 0) {
            page.append(buffer, 0, count);
        }
        return page.toString();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            // The error comes first, so a listener can mark the URL before it shows the dialog.
            listener.onDownloadError(url, errorCode);
        }
        listener.onDownloadComplete(url, result);
    }
}
