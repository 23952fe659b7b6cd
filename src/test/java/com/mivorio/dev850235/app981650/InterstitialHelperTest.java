/*
 * Drives the interstitial helper through load, show and close on Robolectric's main looper and
 * checks the audio service requests it sends around the ad. Showing starts a PAUSE_IF_PLAYING
 * request. The test then plays AudioService's part by sending a local STATE_CHANGED broadcast with
 * a Paused state, and after the ad closes it expects a PLAY_IF_PAUSED request that carries the
 * same audio item. The second test shows that nothing is resumed without such a broadcast, and
 * that a Paused broadcast sent outside an ad is not kept for the next one.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The audio pause around an interstitial, with the ad SDK's stand-in: its placeholder ad loads at
 * once and closes itself after a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A real activity taken through create, start and resume, because the helper loads and shows
     * the ad against an activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");

    /** Loads and shows the ad; returns the service request that show sent. */
    private Intent showAd() {
        assertTrue(helper.initializeInterstitial(activity));
        // Runs any load work queued on the main looper before the loaded check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isInterstitialLoaded());
        assertTrue(helper.showInterstitial(activity));
        // The application records every service start in order; the oldest one here is the pause
        // request sent by showInterstitial.
        return shadowOf(app).getNextStartedService();
    }

    private static void closeAd() {
        // Advances the main looper's clock by ten seconds, past the ad's self-close delay, so the
        // close callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void audioPausedForTheAdIsResumedWithThePausedItemWhenItCloses() {
        Intent pause = showAd();
        assertEquals("com.mivorio.dev850235.app981650.audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());

        // AudioService pauses and says so, as it does for every pause.
        AudioItem item = new AudioItem("chime-b.wav", "Chime B", "", AudioItem.TrackType.ASSET);
        Intent paused = new Intent("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        paused.putExtra("com.mivorio.dev850235.app981650.extra.STATE", AudioService.PlaybackState.Paused.name());
        paused.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
        paused.putExtra("com.mivorio.dev850235.app981650.extra.AUDIO_ITEM", item);
        // An intent with the DEFAULT category matches only a receiving filter that also lists
        // DEFAULT.
        LocalBroadcastManager.getInstance(app).sendBroadcast(paused);
        closeAd();

        // The close callback sent the resume request, so it is next in the started-service queue.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev850235.app981650.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertEquals(AudioService.class.getName(), resume.getComponent().getClassName());
        AudioItem resumed = resume.getParcelableExtra("com.mivorio.dev850235.app981650.extra.AUDIO_ITEM");
        assertEquals("chime-b.wav", resumed.uri);
        // Once closed, the ad no longer counts as loaded.
        assertTrue(!helper.isInterstitialLoaded());
    }

    @Test
    public void nothingIsResumedWhenNothingWasPaused() {
        assertEquals("com.mivorio.dev850235.app981650.audio.action.PAUSE_IF_PLAYING", showAd().getAction());
        closeAd();
        // Null means no service was started after the pause request.
        assertNull(shadowOf(app).getNextStartedService());

        // A later pause (the user's own) is not taken for the ad's.
        Intent paused = new Intent("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        paused.putExtra("com.mivorio.dev850235.app981650.extra.STATE", "Paused");
        LocalBroadcastManager.getInstance(app).sendBroadcast(paused);
        // Delivers the broadcast before the next ad, so any pause state wrongly kept from it would
        // show at the next close.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.mivorio.dev850235.app981650.audio.action.PAUSE_IF_PLAYING", showAd().getAction());
        closeAd();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
