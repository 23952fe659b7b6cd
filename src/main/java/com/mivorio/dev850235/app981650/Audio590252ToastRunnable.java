/*
 * Failure path for a track info request on an Audio590252 screen. It uses the base class's
 * progress dialog id and shows a fixed long toast.
 */
package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio590252ToastRunnable
  implements Runnable
{
  final Audio590252 owner;

  Audio590252ToastRunnable(Audio590252 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes the progress dialog and shows a long toast instead of the track info.
    this.owner.removeDialog(Audio539988.GET_TRACK_INFO_DIALOG);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
