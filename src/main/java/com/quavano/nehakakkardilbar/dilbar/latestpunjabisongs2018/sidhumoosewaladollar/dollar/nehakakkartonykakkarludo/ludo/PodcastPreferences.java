package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The stored ordinal under "player_type" in the default preferences, STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        int type = PreferenceManager.getDefaultSharedPreferences(context).getInt("player_type", PlayerType.STREAM.ordinal());
        return PlayerType.values()[type];
    }
}
