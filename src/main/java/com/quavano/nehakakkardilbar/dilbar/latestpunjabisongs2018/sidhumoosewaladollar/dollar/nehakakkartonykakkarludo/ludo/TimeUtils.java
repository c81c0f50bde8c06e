/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import java.util.Locale;

public final class TimeUtils
{
    private TimeUtils()
    {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. Example: 0 gives "0:00", 65000 gives
     * "1:05", 3725000 gives "1:02:05".
     */
    public static String formatTime(int ms)
    {
        // Integer division drops partial seconds, so 1999 ms counts as 1 second.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        // Minutes wrap at 60 only when hours are shown; 3725000 gives hours 1 and minutes 2.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
