/*
 * Immutable holder of six tag strings that can only be made through Builder, because the
 * constructor is private. Every builder field starts as "" and each setter turns null into "", so
 * no field of a built TrackInfo is null. empty() hands out one shared instance built from an
 * untouched Builder, with all six fields "".
 */
package com.mivorio.dev245803.app709825;

/**
 * The tags of one audio file, as ShoutcastTask and DownloadInfoTask read them. A tag the file
 * doesn't have is "", so the track-info dialog can test lengths.
 */
public final class TrackInfo {

    /**
     * Built once when the class loads, from a Builder whose setters were never called.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String composer;
    public final String year;

    /**
     * Copies the builder's values, so later setter calls on the same Builder don't change this
     * instance.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        genre = builder.genre;
        composer = builder.composer;
        year = builder.year;
    }

    /** The shared instance given when a file's tags can't be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Setters return the builder so calls chain, for example new
     * Builder().setTitle(t).setYear(null).build() gives year "".
     */
    public static final class Builder {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String genre = "";
        private String composer = "";
        private String year = "";

        private static String orEmpty(String value) {
            return value != null ? value : "";
        }

        public Builder setTitle(String title) {
            this.title = orEmpty(title);
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = orEmpty(artist);
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = orEmpty(album);
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = orEmpty(genre);
            return this;
        }

        public Builder setComposer(String composer) {
            this.composer = orEmpty(composer);
            return this;
        }

        public Builder setYear(String year) {
            this.year = orEmpty(year);
            return this;
        }

        /**
         * Each call makes a new instance, so one Builder can build several.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
