/*
 * Converts milliseconds to a clock-style string; negative input counts as zero and the sub-second
 * remainder is dropped.
 */
package com.pririlio.lagu.malaysia.music;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() { }

    public static String format(int ms) {
        // e.g. 3725000 ms gives 3725 s, hours 1, minutes 2, seconds 5, so "1:02:05"; 59999 ms
        // gives "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
