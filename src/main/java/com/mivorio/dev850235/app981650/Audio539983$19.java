package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio539983$19
    implements Runnable
{

    Audio539983$19(Audio539983 audio539983)
    {
        owner = audio539983;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the failure is reported.
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio539983 owner;
}
