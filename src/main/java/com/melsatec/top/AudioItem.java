package com.melsatec.top;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", Type.ASSET);

	String title;
	String artist;
	String album;
	String year;
	String description;
	String uri;
	Type type;

	/**
	 * What a track's file is; the names are those of the *_track_types arrays, in capitals.
	 */
	enum Type {
		/** A file bundled with the app, under the playlist's folder in the assets. */
		ASSET,
		/** An audio file at a URL. */
		REMOTE,
		/** A live Shoutcast stream at a URL. */
		STREAM,
		/** A podcast RSS feed at a URL, expanded into its episodes. */
		FEED;

		boolean isLiveStream() {
			return this == STREAM;
		}
	}

	AudioItem(String title, String uri, Type type) {
		this.title = title;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * @return {@code true} if others can open the track at its URL.
	 */
	boolean isShareable() {
		return type != Type.ASSET;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean sameTrack(AudioItem first, AudioItem second) {
		return first == second || (first != null && first.isSameAs(second));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
