/*
 * Holds one URI's cache state, cached flag, file path and saved position, and empty() hands out
 * one shared default instead of null.
 */
package com.meldetec.kacermasteroffline;

/**
 * One entry of the cache map. The fields are volatile because background tasks read entries
 * that the main thread changes. Only AudioCacheMap writes them.
 */
final class CacheItem {
	/**
	 * Shared default for unknown URIs. The map never stores or changes it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * A new entry starts as NONE and uncached, with position 0, until the map sets its fields.
	 */
	volatile CacheState state = CacheState.NONE;
	volatile boolean cached;
	volatile String filePath = "";
	/**
	 * Saved playback position.
	 */
	volatile int progress;

	static CacheItem empty() {
		return EMPTY;
	}

	boolean isCached() {
		return cached;
	}

	CacheState getState() {
		return state;
	}
}
