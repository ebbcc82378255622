package com.gardedex.celinedionallsong;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /** "m:ss", or "h:mm:ss" from one hour; negative times give "0:00". */
    public static String format(final int ms)
    {
        final int seconds = Math.max(ms, 0) / 1000;
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
} // class TimeFormat
