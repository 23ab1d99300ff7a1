package com.melsatec.top;

// SKELETON: filled in by issue 8
interface TrackInfoHelper {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status newStatus);
	}
}
