/*
 * Describes one playlist track and how to reach it. A uri containing :// is an address, one
 * without is an asset name, and only http or https addresses count as shareable and downloadable.
 * MediaType maps the playlist's type names onto constants, with AUDIO as the fallback. Tracks are
 * passed between components as Parcelables whose field order is fixed by writeToParcel.
 */
package com.ixlerel.dev470543.app722148;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (a name in the playlist's asset folder) or a web address.
 */
public class AudioItem implements Parcelable {

    /** What a track's address points at; the names are the values of the playlist's type arrays. */
    public enum MediaType {
        AUDIO("audio"), LIVE_STREAM("stream"), PODCAST_FEED("podcast");

        public final String typeName;

        MediaType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPodcastFeed() {
            return this == PODCAST_FEED;
        }

        /** The type a type array names; an unknown or missing name is a plain audio file. */
        public static MediaType fromName(String name) {
            // Matching trims the name and ignores case, so " Stream " gives LIVE_STREAM, while
            // null or an unlisted name gives AUDIO.
            for (MediaType type : values())
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim()))
                    return type;
            return AUDIO;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public MediaType mediaType = MediaType.AUDIO;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType != null ? mediaType : MediaType.AUDIO;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, MediaType.AUDIO);
    }

    /** A web address that others can open; a bundled asset is not one. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains("://");
    }

    /** Only a web address can be downloaded into the cache. */
    public boolean isDownloadable() {
        return hasShareableUri();
    }

    public boolean isSameItem(AudioItem other) {
        // Artist, album, year and description are ignored, so a track whose tags were filled in
        // later still counts as the same one.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && mediaType == other.mediaType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null do not.
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields back in exactly this order, so both must change together.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(mediaType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf expects the constant's name as written by writeToParcel, such as
            // LIVE_STREAM, not its typeName.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    MediaType.valueOf(in.readString()));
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
