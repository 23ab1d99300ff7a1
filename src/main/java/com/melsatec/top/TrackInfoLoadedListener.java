/*
 * When a lookup finishes, closes dialog 3 and clears the pending task and item. It fills the
 * activity's track info fields from the item and the result, using blanks when the result is null.
 * The Shoutcast field is always blank. It then resets the scroll and opens dialog 2.
 */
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
		activity.trackInfoTask = null;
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
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}

}
