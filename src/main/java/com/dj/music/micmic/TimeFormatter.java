/*
 * Negative input counts as zero, and leftover milliseconds are dropped: 3723500 gives 3723
 * seconds, "1:02:03", and 65000 gives "1:05". Locale.US keeps ASCII digits.
 */
package com.dj.music.micmic;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public class TimeFormatter {
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
