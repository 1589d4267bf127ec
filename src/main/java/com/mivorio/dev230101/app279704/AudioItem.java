/*
 * A parcelable value holding a track's url, texts and TrackType. Equality uses url, title and
 * track type only, and hashCode uses the url alone, which stays consistent because equal items
 * share a url. The parcel fields are written and read in one fixed order, and AudioService
 * compares items with equals to tell whether a track changed.
 */
package com.mivorio.dev230101.app279704;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        /**
         * Parses an entry of the track types array: "asset", "remote" or "stream". Anything else
         * is taken from the url: http(s) is remote, the rest an asset.
         */
        static TrackType parse(String type, String url) {
            // Matching ignores case, so "Stream" is a live stream.
            if ("asset".equalsIgnoreCase(type)) return ASSET;
            if ("remote".equalsIgnoreCase(type)) return REMOTE;
            if ("stream".equalsIgnoreCase(type)) return LIVE_STREAM;
            return (url != null && (url.startsWith("http://") || url.startsWith("https://"))) ? REMOTE : ASSET;
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Live streams count as remote too.
     */
    boolean isRemote() {
        return trackType != TrackType.ASSET;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean hasShareableUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    /**
     * Trims the url and drops a trailing slash, so "http://host/a.mp3/ " and "http://host/a.mp3"
     * name the same track.
     */
    static String normalizeUrl(String url) {
        // The url must not be null. Every trailing slash is removed, so "a.mp3//" becomes "a.mp3".
        String normalized = url.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /**
     * Two nulls count as the same; a null and a non-null do not.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AudioItem)) return false;
        AudioItem item = (AudioItem) other;
        // Description, artist, album and year play no part, so items that differ only in those are
        // equal.
        return equal(url, item.url) && equal(title, item.title) && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return (url == null) ? 0 : url.hashCode();
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be set by this point, because a null one throws here.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: url, title, description, then artist, album and
            // year, and finally the track type name, which valueOf turns back into the enum.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
