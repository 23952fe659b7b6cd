package com.mivorio.dev850235.app981650;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast instead of the info dialog.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio590841 activity;

    TrackInfoFailedRunnable(Audio590841 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio539988.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
