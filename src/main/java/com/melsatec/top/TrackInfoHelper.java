package com.melsatec.top;

/** Marks AudioCacheService, the holder of the cache status of the tracks. */
interface TrackInfoHelper {
	interface StatusListener {
		/**
		 * AudioCacheMap calls this only when a status really changes.
		 */
		void onStatusChanged(String key, CacheItem.Status newStatus);
	}
}
