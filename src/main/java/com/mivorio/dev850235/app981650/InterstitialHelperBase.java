/*
 * Keeps the audio-pause bookkeeping that every network's interstitial helper shares; subclasses
 * supply loading, showing and clearing the ad. broadcastManager must be assigned before
 * startListeningForAudioPause registers the receiver. The receiver then ignores broadcasts until
 * listeningForAudioPause is true, and at that point it stores the item from the next Paused state
 * in pausedAudioItem. stopListeningForAudioPause unregisters that same receiver instance.
 */
package com.mivorio.dev850235.app981650;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial helper of one ad network. While an interstitial is shown the app's audio is
 * paused: the helper asks AudioService to pause and listens for the PAUSED broadcast that
 * follows, so it knows which item to resume when the ad closes. That state is shared (static),
 * as only one interstitial is on screen at a time.
 */
public abstract class InterstitialHelperBase {
    protected static LocalBroadcastManager broadcastManager;
    /** The activity the ad is shown over; the resume request is sent with it. */
    protected static Context interstitialContext;
    protected static boolean audioServiceExists;
    /** True while the PAUSED broadcast for the ad is still awaited. */
    protected static boolean listeningForAudioPause;
    /** The item AudioService paused for the ad; null when nothing was paused. */
    protected static AudioItem pausedAudioItem;

    /**
     * Takes the first Paused state broadcast while listeningForAudioPause is set: it gives the
     * paused item and ends the wait.
     */
    private static final BroadcastReceiver audioPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other states, and broadcasts that arrive while nothing is awaited, are ignored, so a
            // later Paused broadcast cannot overwrite the item stored for the ad.
            if (listeningForAudioPause
                    && "Paused".equals(intent.getStringExtra("com.mivorio.dev850235.app981650.extra.STATE"))) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev850235.app981650.extra.AUDIO_ITEM");
                // Clearing the flag makes this a one-shot capture until the flag is set again.
                listeningForAudioPause = false;
            }
        }
    };

    protected abstract boolean isEnabled();

    protected abstract int getAdType();

    /** Creates the ad and starts loading it; true when there is an ad. */
    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract void destroyInterstitial();

    protected abstract boolean isInterstitialLoaded();

    /** Shows the loaded ad; false when none is loaded. */
    protected abstract boolean showInterstitial(Activity activity);

    /** Lets go of the ad; a helper without one has nothing to clear. */
    protected void clearInterstitial() {
    }

    /** Called once the ad is closed and the shared state is reset. Nothing follows a closed ad. */
    protected void onInterstitialClosed() {
    }

    /** Called when the ad fails to load. Nothing is retried. */
    protected void onInterstitialFailed() {
    }

    /** Registers the pause receiver on broadcastManager for AudioService's state broadcasts. */
    protected static void startListeningForAudioPause() {
        // The filter matches this action; adding the default category also lets intents that carry
        // that category match, while intents with no category match anyway.
        IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioPauseReceiver, filter);
    }

    protected static void stopListeningForAudioPause() {
        // Needs an earlier registration of the same receiver on the same broadcastManager.
        broadcastManager.unregisterReceiver(audioPauseReceiver);
    }
}
