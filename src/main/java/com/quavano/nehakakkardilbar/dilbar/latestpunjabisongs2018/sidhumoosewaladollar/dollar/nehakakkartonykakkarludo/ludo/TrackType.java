package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

/**
 * The kind of one row of the track arrays, named by one word per row of Audio441193_track_types.
 */
public enum TrackType {
    /** A file bundled in the app's assets. */
    ASSET,
    /** A file on the web, which can be downloaded into the cache. */
    FILE,
    /** A live stream. */
    STREAM,
    /** A playlist file (.m3u, in assets or on the web) whose lines become tracks when expanded. */
    PLAYLIST;

    public boolean isStream() {
        return this == STREAM;
    }

    /**
     * Reads one word of the types array; an unknown word throws IllegalArgumentException.
     */
    public static TrackType fromWord(String word) {
        return valueOf(word.trim().toUpperCase(java.util.Locale.US));
    }
}
