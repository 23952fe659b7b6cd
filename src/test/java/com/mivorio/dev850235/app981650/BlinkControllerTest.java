/*
 * Checks that BlinkController runs its Runnable on the main looper, twice in 1000 ms of looper
 * time, and that stop ends the ticks.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    private int ticks;

    @Test
    public void ticksEveryHalfSecondOnceHoweverOftenStartedUntilStopped() {
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blink.start();
        // A second start must not add a second schedule; if it did, 1000 ms would give more than
        // two ticks.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks);

        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Still 2 after another 1000 ms: stop removed every pending tick.
        assertEquals(2, ticks);
    }
}
