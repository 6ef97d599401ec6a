/*
 * Keeps whole seconds only: 61999 ms gives 1:01, and minutes are not capped, so an hour gives
 * 60:00.
 */
package com.mivorio.dev455392.app938495;

import java.util.Locale;

/** Formats a playback time given in milliseconds as m:ss. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
