/*
 * Value object for one playlist track: a fixed uri, title, description and type, plus album,
 * artist and year that stay writable. The uri decides where the track comes from, as hasWebUri,
 * isAsset and isDownloadable show, and isSameAs gives track identity without the metadata. The
 * Parcelable pair writes and reads the seven strings in one fixed order.
 */
package com.syvovia.fernandes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable, so it travels in a saved Bundle and in the intent of
 * SetRingtoneService. The uri is either an asset name, relative to the playlist's folder, or a web
 * address.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is. The names are the values of the R.array.AudioNNNNNN_track_types arrays.
     */
    public enum ItemType {
        /** A file with a start and an end, played from the assets or from the web. */
        AUDIO,
        /** A SHOUTcast live stream. */
        SHOUTCAST,
        /** A playlist file (.m3u) that expands into the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            // Only SHOUTCAST is live; AUDIO and PLAYLIST both count as having an end.
            return this == SHOUTCAST;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final ItemType type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with an empty uri, so it is the same as no track of any playlist.
     */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", ItemType.AUDIO);
    }

    /**
     * True when a is not null and is the same track as b.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Not symmetric about null: areSame(null, null) is false, and areSame(a, null) is false
        // too.
        return (a != null) && a.isSameAs(b);
    }

    /**
     * Same uri, title and type. The metadata fields are not compared.
     */
    public boolean isSameAs(AudioItem other) {
        // equals is called on this item's uri, so it must not be null; title may be null on both
        // sides. Example: the same uri and title with types AUDIO and PLAYLIST are not the same.
        return (other != null) && (type == other.type) && uri.equals(other.uri) &&
                ((title == null) ? (other.title == null) : title.equals(other.title));
    }

    public boolean hasWebUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * An asset track: a uri that is not a web address, opened relative to the playlist's folder.
     */
    public boolean isAsset() {
        // An empty uri is neither an asset nor a web address, which keeps emptyItem out of both.
        return (uri.length() > 0) && !hasWebUri();
    }

    /**
     * Only web tracks with an end can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        // A web PLAYLIST item passes this test too; a SHOUTCAST stream never does.
        return hasWebUri() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly, or fields shift
        // into one another; type.name() needs a non-null type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    ItemType.valueOf(in.readString()));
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
