package com.melsatec.top;

/** One track of the offline cache: its file, whether that file is stored, and the track's status. */
class CacheItem {
	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	boolean isLocal;
	String filePath = "";
	Status status = Status.NONE;
	int progress;

	static CacheItem empty() { return new CacheItem(); }
}
