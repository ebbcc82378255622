/*
 * Parcelable value for one playable track: its uri, display texts, album details and a TrackType
 * that decides whether it is an asset, a remote file, a live stream or a playlist to expand.
 * TrackType converts to and from the words used in resource arrays and saved JSON, and matches()
 * defines track identity as an equal non-empty uri plus an equal type.
 */
package com.gardedex.celinedionallsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        ASSET, URL, LIVE_STREAM, EXPANDABLE;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** Parses a track-type word of the screens' arrays; unknown words go by the file. */
        public static TrackType fromString(final String type, final String file)
        {
            // Trimmed and lower-cased in Locale.US so the comparison does not depend on the device
            // locale; null counts as an empty word.
            final String word = type == null ? "" : type.trim().toLowerCase(java.util.Locale.US);
            switch (word)
            {
                case "asset":
                    return ASSET;
                case "url":
                    return URL;
                case "live":
                    return LIVE_STREAM;
                case "playlist":
                    return EXPANDABLE;
                default:
                    return file != null && file.contains("://") ? URL : ASSET;
            }
        }

        /** The word that {@link #fromString} parses back to this type. */
        public String toWord()
        {
            switch (this)
            {
                case ASSET:
                    return "asset";
                case LIVE_STREAM:
                    return "live";
                case EXPANDABLE:
                    return "playlist";
                // URL falls in this default branch.
                default:
                    return "url";
            }
        }
    }

    /**
     * Shared instance handed out by empty(); its empty uri means it matches no item, itself
     * included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(final String uri, final String title, final String description, final TrackType trackType)
    {
        // Null arguments become empty strings and ASSET, so every field starts non-null.
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.trackType = trackType == null ? TrackType.ASSET : trackType;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b)
    {
        return a != null && b != null && a.matches(b);
    }

    public boolean matches(final AudioItem other)
    {
        // An empty uri never matches, so placeholder items such as empty() are never taken for the
        // same track.
        return other != null && !uri.isEmpty() && uri.equals(other.uri) && trackType == other.trackType;
    }

    public boolean shouldShareUri()
    {
        return trackType == TrackType.URL || trackType == TrackType.LIVE_STREAM;
    }

    public boolean isCacheable()
    {
        return trackType == TrackType.URL;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name and read back with valueOf; createFromParcel must read the
        // fields in exactly this order.
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            // The constructor's argument order is uri, title, description, matching the write
            // order; album, artist and year follow as plain assignments.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
} // class AudioItem
