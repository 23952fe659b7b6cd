/*
 * Checks TimeFormat.format on milliseconds. Under an hour the result is m:ss, and from 3600000 up
 * it is h:mm:ss, with spare milliseconds dropped (59999 gives 0:59).
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesUnderAnHourAndHoursFromOneHourUp() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("10:05", TimeFormat.format(605000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("2:03:04", TimeFormat.format(7384000));
    }
}
