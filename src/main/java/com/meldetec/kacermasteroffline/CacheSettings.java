/*
 * Fixes both cache switches to on, so every check against them takes the enabled path.
 */
package com.meldetec.kacermasteroffline;

/**
 * The app's two cache switches. Both are on.
 */
final class CacheSettings {
	/**
	 * Cached flags are kept only while caching is on.
	 */
	static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * QUEUED entries are queued again only while queueing is on.
	 */
	static boolean isQueueEnabled() {
		return true;
	}
}
