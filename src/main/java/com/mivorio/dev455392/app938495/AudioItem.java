/*
 * Holds a track's text fields, its uri and its Source, and travels between components as a
 * Parcelable. Identity is decided by isSameTrack, which compares only source, uri and title, so
 * two items for one track may differ in description and tags. The other predicates separate assets
 * opened from the app from addresses the player or cache can fetch.
 */
package com.mivorio.dev455392.app938495;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/*
 * One track of a playlist. For an asset the uri is a file name inside the playlist's asset
 * folder; otherwise it is the address of a file or of a live stream.
 */
public class AudioItem implements Parcelable {

    /*
     * Where a track comes from.
     */
    public enum Source {
        ASSET,
        URL,
        STREAM;

        /**
         * Only STREAM counts as live; the service then reports no duration and never plays the
         * track from the cache.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /*
     * A track that matches no real one, for comparing when nothing is playing.
     */
    public static AudioItem empty() {
        // Two results of empty() match each other, since their sources, null uris and empty titles
        // are all equal.
        return new AudioItem("", "", null, Source.URL);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /*
     * True when the track can be fetched by its address (played through the service, cached,
     * downloaded). An asset is opened from the app itself instead.
     */
    public boolean isPlayable() {
        // Example: a URL track with uri "" is not playable, and neither is an asset, whatever its
        // uri.
        return !TextUtils.isEmpty(uri) && !isAsset();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /*
     * True when the uri is an address others can open (shared in the now-playing text).
     */
    public boolean hasUri() {
        return uri != null && uri.contains("://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly; source goes last,
        // as its name.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is read last, so it is passed as null here and set after the tag fields;
            // valueOf throws for a name no Source has.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
