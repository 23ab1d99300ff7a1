package com.melsatec.top;

// SKELETON: filled in by issue 8
class CacheItem {
	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	boolean isLocal;
	String filePath;
	Status status = Status.NONE;

	static CacheItem empty() { return new CacheItem(); }
}
