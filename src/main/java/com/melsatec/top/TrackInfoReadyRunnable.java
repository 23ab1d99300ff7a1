package com.melsatec.top;

final class TrackInfoReadyRunnable implements Runnable {
	final Audio568918 activity;
	final AudioItem item;
	
	TrackInfoReadyRunnable(Audio568918 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio568918.access$5300(activity);
		Audio568918.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio568918.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
