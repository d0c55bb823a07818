/*
 * Wraps the Service that creates it and is handed out from onBind, so a client in the same process
 * reaches that service object through getService.
 */
package com.meldetec.kacermasteroffline;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder shared by AudioService and AudioCacheService. Clients cast getService() to the
 * service they bound.
 */
public class AudioCacheBinder extends Binder {
	private final Service service;

	public AudioCacheBinder(final Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
