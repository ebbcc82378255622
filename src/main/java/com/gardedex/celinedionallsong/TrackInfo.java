/*
 * Holds a track's six tags as final strings, filled through the nested builder, whose setters turn
 * null into an empty string so no field is ever null. The builder starts with every field empty,
 * and empty() returns one shared instance built with nothing set.
 */
package com.gardedex.celinedionallsong;

/**
 * Tags of a track, as read by the track-info loaders. Fields are never null.
 */
public final class TrackInfo
{
    /**
     * Built once when the class loads; all callers of empty() share it, which works because its
     * fields cannot change.
     */
    private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's current values, so later setter calls on the same builder leave an
     * already built TrackInfo unchanged.
     */
    private TrackInfo(final TrackMetadataBuilder builder)
    {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    public static TrackInfo empty()
    {
        return EMPTY;
    }

    public static class TrackMetadataBuilder
    {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        public TrackMetadataBuilder()
        {
        }

        public TrackMetadataBuilder setTitle(final String title)
        {
            // A loader can pass a missing tag straight through: null is stored as "", the same
            // rule every setter keeps.
            this.title = title == null ? "" : title;
            return this;
        }

        public TrackMetadataBuilder setArtist(final String artist)
        {
            this.artist = artist == null ? "" : artist;
            return this;
        }

        public TrackMetadataBuilder setAlbum(final String album)
        {
            this.album = album == null ? "" : album;
            return this;
        }

        public TrackMetadataBuilder setYear(final String year)
        {
            this.year = year == null ? "" : year;
            return this;
        }

        public TrackMetadataBuilder setDuration(final String duration)
        {
            this.duration = duration == null ? "" : duration;
            return this;
        }

        public TrackMetadataBuilder setGenre(final String genre)
        {
            this.genre = genre == null ? "" : genre;
            return this;
        }

        /**
         * Each call makes a new instance, so one builder can produce several snapshots.
         */
        public TrackInfo build()
        {
            return new TrackInfo(this);
        }
    }
} // class TrackInfo
