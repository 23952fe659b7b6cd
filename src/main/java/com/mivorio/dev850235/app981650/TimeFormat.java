/*
 * Turns a millisecond count into clock-style text, truncating to whole seconds.
 */
package com.mivorio.dev850235.app981650;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour up; 0 gives "0:00". */
    public static String format(int millis) {
        // Example: 3 723 000 ms is 3723 s, giving 1 h, 2 min and 3 s, so "1:02:03"; 59 999 ms
        // gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
