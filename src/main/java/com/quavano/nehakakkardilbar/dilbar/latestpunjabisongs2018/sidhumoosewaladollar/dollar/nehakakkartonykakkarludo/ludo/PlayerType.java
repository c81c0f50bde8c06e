package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

/**
 * The player behind a screen. The ordinal is what the PLAYER_TYPE extra carries: 0 is STREAM.
 */
public enum PlayerType
{
    STREAM
}
