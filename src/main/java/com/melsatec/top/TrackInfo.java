package com.melsatec.top;

/**
 * The tags read from an audio file.
 */
class TrackInfo {
	/**
	 * Copied unchanged into Audio568906's track info fields.
	 */
	String artist;
	String album;
	String year;
}
