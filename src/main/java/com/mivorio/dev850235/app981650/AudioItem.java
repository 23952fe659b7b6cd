/*
 * A Parcelable value object for one playlist track. Identity comes from its uri and kind through
 * isSameAs, and areSame is its null-tolerant entry point. The web-uri test is case-insensitive and
 * decides whether a FILE track can be downloaded. The parcel holds every field as a string, with
 * the kind written by enum name.
 */
package com.mivorio.dev850235.app981650;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a screen's track-types array by its lower-case name.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's audio folder. */
        ASSET,
        /** A file given by its uri; a web uri can be downloaded into the cache. */
        FILE,
        /** A live stream: never downloaded; its host has a stream-status page. */
        STREAM,
        /** A remote M3U playlist whose entries the playlist manager expands into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Trims and upper-cases with Locale.ROOT, so " stream " gives STREAM; a name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Asset file name relative to the audio folder, or a web uri.
     */
    public String uri;
    /**
     * Never null.
     */
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * "No current item": no real item is the same as it.
     */
    public static AudioItem empty() {
        // A null uri makes isSameAs false against every item, including another empty one.
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /**
     * Null-safe form of isSameAs.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // False whenever first is null, even when second is null too.
        return first != null && first.isSameAs(second);
    }

    /**
     * Same uri and kind.
     */
    public boolean isSameAs(AudioItem other) {
        // An item with a null uri is never the same as anything, not even itself.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    /**
     * An http(s) uri, which share texts show.
     */
    public boolean hasWebUri() {
        return uri != null && uri.toLowerCase(Locale.ROOT).matches("https?://.+");
    }

    /**
     * A remote file the cache can download; live streams are not.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE && hasWebUri();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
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
        // The kind is written by name; the order of these writes must match the reads in
        // createFromParcel.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in write order: uri, title, description, kind name, then artist, album and
            // year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
