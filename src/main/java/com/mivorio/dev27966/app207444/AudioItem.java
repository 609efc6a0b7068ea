package com.mivorio.dev27966.app207444;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable because it travels in intents (for example to
 * SetRingtoneService) and in saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played. Asset tracks are files bundled in the app's assets under the
     * playlist's folder; remote files and live streams are HTTP addresses.
     */
    public enum StreamType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        /**
         * A live stream has no end and no fixed content, so it cannot be downloaded, cached or
         * set as a ringtone.
         */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /**
     * A placeholder that is the same as no real track: callers compare against it where they have
     * no current item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    public boolean isAsset() {
        return this.streamType == StreamType.ASSET;
    }

    /**
     * Remote files and live streams are both fetched over the network.
     */
    public boolean isRemote() {
        return this.streamType != StreamType.ASSET;
    }

    /**
     * Only a remote item's URI means something outside the app, so only it is shared.
     */
    public boolean isShareable() {
        return isRemote() && !TextUtils.isEmpty(this.uri);
    }

    /**
     * Same track: same address, type, title and description. A null item is never the same.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null
                && TextUtils.equals(this.uri, other.uri)
                && this.streamType == other.streamType
                && TextUtils.equals(this.title, other.title)
                && TextUtils.equals(this.description, other.description);
    }

    /**
     * Like isSameItem, but two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.genre);
        dest.writeString(this.streamType != null ? this.streamType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.streamType = type != null ? StreamType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
