/*
 * Applies the result broadcasts of a cache save and then starts any load that selectCache queued.
 * Results are matched against savingFile. SAVED, CANCELLED and ERROR each broadcast, clear the
 * saving state and load pendingFile if it is set. A file switch is therefore a chain: selectCache
 * saves the current file, and this receiver loads the next one once that save ends, whatever its
 * outcome.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes a save by AudioCacheSaver and loads the pending cache, if any.
 */
class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheSaverReceiver(final AudioCacheService service) {
    	super();
    	this.service = service;
	}

	@Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
		if ("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFile = "";
				// Example: with "a.dat" current, selectCache("b.dat") sets pendingFile to "b.dat"
				// and saves "a.dat", and this line then loads "b.dat".
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					// loadCache clears pendingFile only when it starts a load, so this also covers
					// a skipped call where the name already equals loadingFile.
					service.pendingFile = "";
				}
			}
		} else if ("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFile = "";
				// A cancelled save still lets the queued load go ahead.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				// A failed save also goes on to the queued load, so the switch to the new file is
				// not blocked by the error.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
