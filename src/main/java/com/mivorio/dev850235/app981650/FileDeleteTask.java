/*
 * Deletes the file at the first given path on a worker thread and passes File.delete's result to
 * the listener on the main thread.
 */
package com.mivorio.dev850235.app981650;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when nothing was removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
