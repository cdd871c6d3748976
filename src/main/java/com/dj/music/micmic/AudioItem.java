/*
 * Holds one track: a fixed uri, title, description and type, plus album, artist and year that can
 * be set after construction. Two items are the same track when they share a non-empty uri and an
 * equal title. The Parcelable form writes seven strings in a fixed order, and createFromParcel
 * reads them back in that same order.
 */
package com.dj.music.micmic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track's uri names. The resource arrays name it in lower case: asset, remote, live or
     * podcast.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a web server, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** An RSS 2.0 podcast feed, which expands into its episodes. */
        PODCAST;

        /**
         * Only LIVE counts as a live stream.
         */
        public boolean isLiveStream() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Trims and upper-cases with Locale.US, so " podcast " gives PODCAST whatever the device's
         * language; an unknown name throws IllegalArgumentException.
         */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Never the same track as another item, because isSameTrack needs a non-empty uri;
     * areSame(EMPTY, EMPTY) still holds through ==.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    /**
     * Default to "" and are carried in the parcel after the four constructor values.
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and a track are not. */
    static boolean areSame(AudioItem a, AudioItem b) {
        // A null and a track are not the same, whichever argument is the null one.
        return a == b || (a != null && a.isSameTrack(b));
    }

    boolean isSameTrack(AudioItem other) {
        // Items with an empty uri never match, not even each other; titles are compared with
        // TextUtils.equals, so two null titles match.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded to the audio cache. */
    boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    boolean hasWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name; createFromParcel maps it back with valueOf.
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
