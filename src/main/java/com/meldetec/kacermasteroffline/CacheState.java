/*
 * Lists the cache entry states; renaming a constant changes the text written to broadcasts and to
 * the cache file.
 */
package com.meldetec.kacermasteroffline;

/**
 * State of one cache entry. It travels in broadcasts and in the cache file as the enum name.
 */
enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
