/*
 * Follows download results for URIs that the service cache already holds and forwards them as the
 * service's own broadcasts. Null, empty or unknown URIs are ignored. DOWNLOADING and DOWNLOADED
 * set the entry status and are rebroadcast with the same URI and target path. A finished download
 * also marks the entry cached and passes on the autoplay flag. Cancellation only changes the
 * status, while an error changes the status and sends an error broadcast.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache and rebroadcasts it.
 */
class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public FileDownloaderReceiver(final AudioCacheService service) {
    	super();
    	this.service = service;
	}

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // This is a plain if rather than else-if, but the action matches only one string, so at
        // most one branch runs per intent.
        if ("com.meldetec.kacermasteroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                final String filePath = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.TO_PATH");
                service.cache.setStatus(uri, CacheState.DOWNLOADING);
                service.broadcastDownloading(uri, filePath);
            }
        }
        if ("com.meldetec.kacermasteroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                final String filePath = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.TO_PATH");
                // The cached flag is what startDownload checks later to reuse this file instead of
                // downloading it again.
                service.cache.setCached(uri, true);
                service.cache.setStatus(uri, CacheState.DOWNLOADED);
                // Autoplay comes back under the same key that startDownload put into the
                // FileDownloader request.
                final boolean autoplay = intent.getBooleanExtra(AudioCacheService.ARG_AUTOPLAY, false);
                service.broadcastDownloaded(uri, filePath, autoplay);
            }
        } else if ("com.meldetec.kacermasteroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
	            // No broadcast is sent for a cancel; listeners see only the status change.
	            service.cache.setStatus(uri, CacheState.CANCELLED);
            }
        } else if ("com.meldetec.kacermasteroffline.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
	            service.cache.setStatus(uri, CacheState.ERROR);
	            final String errorMessage = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE");
				// A non-empty message is sent in the FILE extra by broadcastErrorFile, not under
				// ERROR_MESSAGE; without a message, the generic error carries an empty FILE.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else {
					service.broadcastError();
				}
            }
        }
    }
}
