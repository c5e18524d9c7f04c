/*
 * Holds a track's source and metadata, and is parcelable so it can be passed between components.
 * The uri is classified by string tests alone: isRemote for http(s), isAsset for a relative name,
 * and isDownloadable for remote tracks that are not streams. isSameTrack compares normalized uris
 * without regard to case, while equals compares every field. hashCode uses only the uri, which
 * stays consistent with equals.
 */
package com.brarolio.laguriofebrianoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder, a local path,
 * or an http(s) address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Reads a type from the first value of a track types entry, e.g. "stream" or "audio".
         * Anything else, or nothing, is plain audio.
         */
        static Type fromCsv(String csv) {
            // With a limit of 2, the split keeps only the text before the first comma. For
            // example, " Stream , x" gives "Stream", which matches regardless of case.
            String first = csv == null ? "" : csv.split(",", 2)[0].trim();
            return "stream".equalsIgnoreCase(first) ? STREAM : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    /**
     * Defaults to AUDIO, but the four-argument constructor overwrites it with its argument.
     */
    public Type type = Type.AUDIO;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other would swap fields.
     */
    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        // valueOf throws on a name that no Type has.
        this.type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    public boolean isRemote() {
        String lower = uri == null ? "" : uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        // A colon marks a scheme, and a leading slash marks an absolute path. Anything else is
        // played relative to the playlist folder: "song.mp3" is an asset, "/sdcard/song.mp3" is
        // not.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isDownloadable() {
        return isRemote() && !type.isStream();
    }

    /**
     * Trims the address and drops trailing slashes, so "http://a/b/" and " http://a/b" compare
     * equal. Null gives "".
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Two distinct items with null uris never match.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Equal items have equal uris and so equal hashes. Items that differ only in other fields
        // collide.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
