package com.melsatec.top;

/**
 * Receives the tags read from a track, or {@code null} when none could be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
