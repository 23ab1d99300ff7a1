package com.melsatec.top;

// SKELETON: filled in by issue 8
class AudioCacheMap {
	interface MapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	MapListener mapListener;
	TrackInfoHelper.StatusListener statusListener;

	AudioCacheMap(MapListener mapListener) { this.mapListener = mapListener; }

	void mergeFrom(AudioCacheMap other) { }
	boolean contains(String uri) { return false; }
	void setStatus(String uri, CacheItem.Status status) { }
	CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
	void setFlag(String uri, boolean flag) { }
	void setProgress(String uri, int progress) { }
	CacheItem getItem(String uri) { return CacheItem.empty(); }
	boolean isCached(String uri) { return false; }
	String getFilePath(String uri) { return ""; }
	String getCacheDir() { return ""; }
	String makeFilePath(String uri) { return ""; }
	void setPath(String uri, String path) { }
}
