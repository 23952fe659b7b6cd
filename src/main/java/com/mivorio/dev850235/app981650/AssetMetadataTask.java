/*
 * Reads one asset's tags as a LoadTask. doInBackground builds a TrackInfo from the descriptor, or
 * null when the retriever throws. onPostExecute then passes that result to the listener. The
 * retriever and the descriptor are released whether reading succeeds or fails, so the caller must
 * not reuse the descriptor afterwards.
 */
package com.mivorio.dev850235.app981650;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, off the main thread, and hands them to the listener. The
 * screen opens the asset; this task closes it once read.
 */
final class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the packaged file, which may
            // also hold other assets.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An asset in a format the retriever cannot read has no tags to show.
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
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
