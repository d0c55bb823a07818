/*
 * Per-URI cache bookkeeping implemented by AudioCacheMap: each setter writes one field of an
 * entry, setStatus may notify the listener given to setListener, and createFilePath only builds a
 * path without touching any entry.
 */
package com.meldetec.kacermasteroffline;

/**
 * The audio cache: one entry per URI. Setters create a missing entry; getters answer "", false,
 * NONE or CacheItem.empty() for an unknown URI.
 */
interface AudioCacheStore {
	void setProgress(String uri, int progress);

	void setStatus(String uri, CacheState status);

	/**
	 * The index is an extra position argument, and AudioCacheMap ignores it.
	 */
	void setStatusAt(String uri, int index, CacheState status);

	void setCached(String uri, boolean cached);

	void setFilePath(String uri, String filePath);

	/**
	 * Directory that holds the downloaded files.
	 */
	String getCacheDirectory();

	CacheItem getItem(String uri);

	boolean contains(String uri);

	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	/**
	 * A new path under the cache directory for the URI's file.
	 */
	String createFilePath(String uri);

	void setListener(AudioCacheListener listener);
}
