package com.gardedex.celinedionallsong;

import android.content.Context;

/**
 * The player preferences: the app has one player, the streaming one.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(final Context context)
    {
        return PlayerType.STREAM;
    }
} // class PodcastPreferences
