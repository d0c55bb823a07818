/*
 * Passes every status change the cache map reports, with its URI, straight to the service's
 * broadcastStatusChange; the listener holds no state besides that service.
 */
package com.meldetec.kacermasteroffline;

/**
 * Rebroadcasts the map's status changes through the cache service.
 */
final class ServiceCacheListener implements AudioCacheListener {
	final AudioCacheService service;

	ServiceCacheListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(final String uri, final CacheState status) {
		service.broadcastStatusChange(uri, status);
	}
}
