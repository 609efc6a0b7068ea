package com.mivorio.dev27966.app207444;

import java.util.Locale;

/**
 * Track times in milliseconds as the screens show them: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
