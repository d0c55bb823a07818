/*
 * Callback that AudioCacheMap.setStatus calls only when an entry's state actually differs from its
 * old one.
 */
package com.meldetec.kacermasteroffline;

/**
 * Told by the cache map when the status of an entry changes.
 */
interface AudioCacheListener {
	void onStatusChanged(String uri, CacheState status);
}
