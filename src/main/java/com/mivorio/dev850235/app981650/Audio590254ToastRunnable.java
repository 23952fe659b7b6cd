/*
 * Failure path for a track info request on an Audio590254 screen. It closes the progress dialog
 * and shows a fixed long toast.
 */
package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio590254ToastRunnable implements Runnable {
    final Audio590254 owner;

    Audio590254ToastRunnable(Audio590254 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio590254.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
