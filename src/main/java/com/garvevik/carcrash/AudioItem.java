/*
 * A parcelable sound with value equality over its type and all six text fields, so copies that
 * agree on url, title, tags and type count as the same item; AudioService relies on this to find
 * an item again in a new playlist.
 */
package com.garvevik.carcrash;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * One sound of a {@link Playlist}: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Each of these is part of equals and hashCode, so changing one after an item is stored in a
     * hashed collection changes its identity.
     */
    public String title, artist, album, year, url, description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isRemote() {
        // LIVE counts as remote too: both are opened from the url rather than from the assets.
        return type == Type.REMOTE || type == Type.LIVE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file; a live stream has no end to download. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** Trims the url and removes "." and ".." path segments; one that is no URI stays as it is. */
    public static String normalize(String url) {
        if(url == null)
            return null;
        url = url.trim();
        try {
            return new URI(url).normalize().toString();
        } catch(URISyntaxException e) {
            return url;
        }
    }

    public static AudioItem empty() {
        // Every text field is null, but the type is ASSET so isAsset and isRemote still answer.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[] { type, url, title, artist, album, year, description });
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
        // The type goes as its enum name, with null kept as null, and CREATOR rebuilds it with
        // valueOf.
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read back in exactly the order writeToParcel wrote them: the constructor's four
            // first, then artist, album and year.
            String url = in.readString(), title = in.readString(), description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(url, title, description, type != null ? Type.valueOf(type) : null);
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
