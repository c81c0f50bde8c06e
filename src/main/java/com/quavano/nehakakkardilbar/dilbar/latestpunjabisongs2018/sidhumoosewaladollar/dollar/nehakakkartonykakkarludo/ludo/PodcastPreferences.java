package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The screen's player: STREAM, the only kind this app has.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
