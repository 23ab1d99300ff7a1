package com.melsatec.top;

// SKELETON: filled in by issue 6
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static ShoutcastInfo empty() { return EMPTY; }
	String getSongTitle() { return songTitle; }
}
