/*
 * Turns a millisecond count into a clock string by integer division, so leftover milliseconds are
 * dropped, and the hours field appears only from one full hour up.
 */
package com.syvovia.fernandes;

import java.util.Locale;

/**
 * Formats a track time given in milliseconds as the screens show it: 75000 gives "1:15", and an
 * hour or more adds the hours, so 3725000 gives "1:02:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Truncates rather than rounds, so 1999 ms shows as 0:01.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // The % 60 keeps minutes below 60 once hours are split off: 3725 s is 62 minutes, shown as
        // 02.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
