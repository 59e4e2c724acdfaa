/*
 * Formats durations as minutes and seconds.
 */
package com.garvevik.carcrash;

import java.util.Locale;

public class TimeFormatter {

    // Milliseconds as "m:ss", e.g. 83000 gives "1:23".
    public static String format(long ms) {
        // Leftover milliseconds are dropped, so 1999 gives "0:01"; an hour gives "60:00".
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
