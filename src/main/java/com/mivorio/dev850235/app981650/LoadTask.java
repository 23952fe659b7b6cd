package com.mivorio.dev850235.app981650;

import android.os.AsyncTask;

/**
 * A background lookup for the track info dialog: the stream status download or a tag reader. The
 * screens hold the running one under this type so that cancelling the progress dialog, or leaving
 * the screen, can cancel it; a cancelled task reports nothing to its listener.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
