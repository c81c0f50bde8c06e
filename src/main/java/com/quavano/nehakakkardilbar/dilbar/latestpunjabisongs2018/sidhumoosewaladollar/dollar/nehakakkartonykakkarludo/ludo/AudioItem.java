/*
 * Describes one playlist track and classifies its location. The prefix of the location and the
 * track type decide whether it is a bundled asset, a web file that can be downloaded, or a stream.
 * Two items count as the same track by type, location and title. The item is parcelled field by
 * field, in one fixed order that writing and reading must share.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The location is a path inside the playlist's asset folder for a bundled
 * track, or a URL for a web file or stream.
 */
public class AudioItem implements Parcelable {
    /**
     * A single shared instance with empty strings; empty() hands out this same object rather than
     * a new one.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String location;
    /**
     * The constructor doesn't set artist, album or year, so they stay "" until a caller fills them
     * in.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String title, String description, String location, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to one side
     * must be added to the other at the same place. valueOf throws IllegalArgumentException for a
     * name that TrackType doesn't have.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        location = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        // A null location is not a web URL, so it never reaches the static check.
        return location != null && isWebUrl(location);
    }

    static boolean isWebUrl(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    public boolean isAsset() {
        // Anything that isn't a web URL and isn't typed STREAM is an asset; "song.mp3" typed FILE
        // counts as one.
        return !isWebUrl() && trackType != TrackType.STREAM;
    }

    /**
     * A web file can be downloaded into the cache; a stream or a bundled track can't.
     */
    public boolean isDownloadable() {
        return isWebUrl() && trackType == TrackType.FILE;
    }

    public boolean isSameItem(AudioItem other) {
        // Description, artist, album and year are ignored, so two items that differ only in artist
        // are the same track.
        return other != null && trackType == other.trackType && equal(location, other.location)
                && equal(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; one null and one non-null item are not, in either order.
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written as its enum name, which the Parcel constructor turns back with
        // valueOf.
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
