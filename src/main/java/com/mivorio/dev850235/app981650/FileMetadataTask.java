/*
 * Opens a track with MediaMetadataRetriever on a worker thread and wraps its tags in a TrackInfo.
 * The listener gets that on the main thread, or null when the track cannot be read.
 */
package com.mivorio.dev850235.app981650;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its path or its http(s) URL, off the main thread, and hands
 * them to the listener.
 */
final class FileMetadataTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes a local path as well as a remote URL.
            retriever.setDataSource(paths[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable or unreachable track has no tags to show.
            return null;
        } finally {
            try {
                // Runs on every path, the null return included, so the retriever's native
                // resources do not outlive the task.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
