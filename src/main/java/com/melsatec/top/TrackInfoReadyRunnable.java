/*
 * Shows the track info dialog without any lookup result. It closes dialog 3 and clears the pending
 * task and item, takes the title and description from the item, leaves artist, album, year and
 * Shoutcast blank, resets the scroll and opens dialog 2.
 */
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
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
