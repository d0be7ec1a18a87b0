/*
 * Negative input clamps to 0:00 and minutes never roll into hours, e.g. 3725000 ms gives 62:05.
 */
package com.ixlerel.dev470543.app722148;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
