package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio590255ToastRunnable implements Runnable {

	Audio590255ToastRunnable(Audio590255 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3, then shows the unable_to_get_track_info string as a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio590255 owner;
}
