package com.melsatec.top;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: filled in by issue 3
public class AudioItem implements Parcelable {
	String title;
	String artist;
	String album;
	String year;
	String description;
	String uri;
	Type type = Type.ASSET;

	enum Type {
		ASSET, REMOTE, STREAM, FEED;

		boolean isLiveStream() { return this == STREAM; }
	}

	boolean isShareable() { return false; }
	boolean isAsset() { return type == Type.ASSET; }
	boolean isDownloadable() { return false; }
	boolean isSameAs(AudioItem other) { return other == this; }
	static AudioItem empty() { return new AudioItem(); }
	static boolean sameTrack(AudioItem a, AudioItem b) { return a == b; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { }

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
