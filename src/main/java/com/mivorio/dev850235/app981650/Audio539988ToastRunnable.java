package com.mivorio.dev850235.app981650;

import android.widget.Toast;

final class Audio539988ToastRunnable
  implements Runnable
{
  final Audio539988 owner;

  Audio539988ToastRunnable(Audio539988 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast instead of the track info.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
