package com.melsatec.top;

/**
 * A live stream's Shoutcast status: the song playing, whether the server is online, its listeners and bitrate.
 */
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * @return the one instance that stands for "no status".
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
