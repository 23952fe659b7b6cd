package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio590254$19 implements Runnable {
    final Audio590254 this$0;

    Audio590254$19(Audio590254 audio590254) {
        this$0 = audio590254;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
