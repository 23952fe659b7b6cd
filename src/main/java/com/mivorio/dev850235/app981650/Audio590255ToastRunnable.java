package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio590255ToastRunnable implements Runnable {

	Audio590255ToastRunnable(Audio590255 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses the progress dialog, then shows unable_to_get_track_info as a long toast.
		owner.removeDialog(Audio590255.GET_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio590255 owner;
}
