/*
 * Applies the result broadcasts of a cache load to the shared AudioCacheService state. A result is
 * acted on only when its file name equals the service's loadingFile, so replies for any other file
 * are dropped. On success the received map replaces the service cache and gets a new listener, and
 * a LOADED broadcast follows. Every matched result clears the loading flag and file.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes over the cache loaded by AudioCacheLoader.
 */
class AudioCacheLoaderReceiver extends BroadcastReceiver {
	/**
	 * Back-reference whose package-private fields this receiver reads and writes directly.
	 */
	final AudioCacheService service;

    public AudioCacheLoaderReceiver(final AudioCacheService service) {
    	super();
    	this.service = service;
	}

	@Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
		if ("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.currentFile = fileName;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.meldetec.kacermasteroffline.extra.AUDIO_CACHE");
				// Clearing pendingFile when it names the file just loaded keeps a later save
				// result from starting the same load again.
				if (fileName.equals(service.pendingFile)) {
					service.pendingFile = "";
				}
				// The parcelled map arrives without the service's listener, so it is attached here
				// before LOADED goes out.
				service.cache.setListener(new ServiceCacheListener(service));
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
