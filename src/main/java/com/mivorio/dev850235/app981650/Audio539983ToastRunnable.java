/*
 * Runnable that ends an Audio539983 track info request in failure. It closes the progress dialog
 * and shows a fixed long toast.
 */
package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio539983ToastRunnable
    implements Runnable
{

    Audio539983ToastRunnable(Audio539983 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The progress dialog is dismissed before the failure is reported.
        owner.removeDialog(Audio539983.GET_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio539983 owner;
}
