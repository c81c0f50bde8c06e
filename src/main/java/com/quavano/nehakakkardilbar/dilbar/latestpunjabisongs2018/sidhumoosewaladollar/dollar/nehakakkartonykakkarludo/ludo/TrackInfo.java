/*
 * Mutable holder for a track's artist, album and genre; any field left unset stays null.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

public class TrackInfo
{
    public String artist;
    public String album;
    public String genre;
}
