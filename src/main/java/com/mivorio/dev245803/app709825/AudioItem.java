package com.mivorio.dev245803.app709825;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One episode of a playlist. {@code uri} is the asset path under the playlist's folder, a file path
 * on the device or an http(s) URL; {@code type} says which. {@code duration} is in seconds.
 */
public class AudioItem implements Parcelable {

    /** The track types of the resource arrays, written in lower case there ("remote", "podcast", ...). */
    public enum Type {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** An audio file on a server: streamed or downloaded. */
        REMOTE,
        /** A live stream: streamed only. */
        STREAM,
        /** A podcast feed, which the playlist expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or empty type counts as REMOTE. */
        static Type parse(String text) {
            for (Type type : values()) {
                if (type.name().equals(text == null ? "" : text.trim().toUpperCase(Locale.ROOT))) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", "", "", "", 0, Type.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String date;
    public final int duration;
    public final Type type;

    public AudioItem(String uri, String title, String description, String album, String artist, String date,
                     int duration, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.date = date;
        this.duration = duration;
        this.type = type;
    }

    /** The item that stands for "no track": it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Either item may be null; two nulls are the same. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.matches(second));
    }

    /** The same track: the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** On a server, downloadable or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isLocal() {
        return type == Type.LOCAL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
