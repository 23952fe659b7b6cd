package com.mivorio.dev850235.app981650;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio590841 activity;

    TrackInfoFailedRunnable(Audio590841 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
