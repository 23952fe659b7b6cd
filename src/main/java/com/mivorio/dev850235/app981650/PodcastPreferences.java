/*
 * Answers the player setting with a fixed value; the private constructor means the class only
 * offers static methods.
 */
package com.mivorio.dev850235.app981650;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The audio service has one player, the stream player, so there is nothing to choose. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
