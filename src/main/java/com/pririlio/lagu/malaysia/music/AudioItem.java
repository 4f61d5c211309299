/*
 * Describes a playlist entry and how to reach it. StreamType.parse turns the playlist's type text
 * into ASSET, FILE or LIVE, and the is* checks derive from it what AudioService and the cache may
 * do with the url. matches and areSame compare items by url, type, title and description;
 * AudioService uses them to tell whether a requested track is the one already loaded. Items travel
 * in Intents as Parcels, written and read field by field in one order.
 */
package com.pririlio.lagu.malaysia.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is the playback address and the cache key; for an asset it is
 * the file name relative to the playlist's folder. Immutable, and Parcelable (not Serializable, so
 * Intent.putExtra(String, AudioItem) is not ambiguous).
 */
public class AudioItem implements Parcelable
{
    /**
     * How a track is reached. The playlist data names it in its track-types array as "asset",
     * "file" (a remote file that may be cached) or "live" (a live stream).
     */
    public enum StreamType
    {
        /**
         * The constant names go into the Parcel with name() and come back with valueOf, so
         * renaming a constant changes the parcel form.
         */
        ASSET, FILE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * Parses a track-types entry. An unknown entry is taken as a remote file when the url has
         * a scheme, and as an asset otherwise.
         */
        static StreamType parse(String type, String url)
        {
            try {
                // The text is trimmed and uppercased, so " Live " gives LIVE. Locale.ROOT keeps
                // the uppercasing independent of the device language. A null type throws a
                // NullPointerException, which falls through to the url check.
                return valueOf(type.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                // For example, an unknown or null type with a url containing "://" gives FILE,
                // while "song.mp3" gives ASSET.
                return (url != null && url.contains("://")) ? FILE : ASSET;
            }
        }
    }

    /**
     * The url is null, so matches is false against every other item; only areSame with this very
     * instance is true.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, StreamType.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final StreamType streamType;

    public AudioItem(String url, String title, String description, String artist, String album,
                     String year, StreamType streamType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // A null type becomes ASSET, so streamType is never null and writeToParcel's name() call
        // always has a value.
        this.streamType = streamType != null ? streamType : StreamType.ASSET;
    }

    /**
     * The item that stands for "no item": no url, so no real item matches it.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Same url, type, title and description. The empty item matches only itself.
     */
    public boolean matches(AudioItem other)
    {
        if (other == this)
            return true;
        // artist, album and year are not compared, so items that differ only in those still match.
        return other != null && url != null && url.equals(other.url) && streamType == other.streamType
                && eq(title, other.title) && eq(description, other.description);
    }

    public boolean isLocalAsset()
    {
        return streamType == StreamType.ASSET;
    }

    /**
     * True for a remote address (file or live stream), which is worth sharing.
     */
    public boolean isStream()
    {
        // A FILE or LIVE item with a non-empty url is true; an ASSET, or an empty url, is false.
        return streamType != StreamType.ASSET && url != null && url.length() > 0;
    }

    /**
     * True for a remote file, which may be downloaded into the cache.
     */
    public boolean isDownloadable()
    {
        return streamType == StreamType.FILE && url != null && url.length() > 0;
    }

    private static boolean eq(String a, String b)
    {
        // Null-aware equality: two nulls are equal, and null against text is not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written in constructor order; CREATOR reads the same seven values back in this order.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the reads happen in the order the values
            // were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), StreamType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
