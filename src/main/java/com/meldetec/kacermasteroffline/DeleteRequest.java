/*
 * Bundles the service, the URI that keys its cache entry and the file path that a FileDeleteTask
 * needs; all three are fixed at construction.
 */
package com.meldetec.kacermasteroffline;

/**
 * A cached file to delete and the service whose entry is updated afterwards.
 */
final class DeleteRequest {
	final AudioCacheService service;
	final String uri;
	final String filePath;

	DeleteRequest(final AudioCacheService service, final String uri, final String filePath) {
		this.service = service;
		this.uri = uri;
		this.filePath = filePath;
	}
}
