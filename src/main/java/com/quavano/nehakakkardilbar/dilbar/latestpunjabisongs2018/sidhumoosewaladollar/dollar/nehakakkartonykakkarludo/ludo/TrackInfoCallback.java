/*
 * Single-method callback that hands a TrackInfo to its implementer.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
