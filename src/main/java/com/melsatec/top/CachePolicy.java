package com.melsatec.top;

// SKELETON: filled in by issue 8
final class CachePolicy {
	private CachePolicy() { }
	static boolean canUseCache() { return true; }
	static boolean canDownload() { return true; }
}
