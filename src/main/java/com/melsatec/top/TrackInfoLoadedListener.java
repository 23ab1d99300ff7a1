package com.melsatec.top;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio568918 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio568918 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio568918.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio568918.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio568918.access$5500(activity);
		activity.showDialog(2);
	}

}
