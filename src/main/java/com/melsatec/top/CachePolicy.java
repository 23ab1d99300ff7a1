package com.melsatec.top;

/** Whether the offline cache may be used and filled; nothing in this app restricts it. */
final class CachePolicy {
	private CachePolicy() { }
	static boolean canUseCache() { return true; }
	static boolean canDownload() { return true; }
}
