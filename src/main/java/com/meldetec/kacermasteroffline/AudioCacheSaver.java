/*
 * Runs on the IntentService worker thread: it takes the map from the AUDIO_CACHE extra and writes
 * it with AudioCacheMap.write over a buffered stream into a MODE_PRIVATE file, which replaces any
 * earlier content. It then broadcasts one reply carrying the file name.
 */
package com.meldetec.kacermasteroffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to the named file in the app's files directory, and replies
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.meldetec.kacermasteroffline.extra.AUDIO_CACHE");
		// The reply starts as ERROR; only a completed write and close turn it into SAVED.
		final Intent reply = new Intent("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				map.write(out);
			} finally {
				// Closing flushes the buffer, so an IOException raised here still leaves ERROR.
				out.close();
			}
			reply.setAction("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.SAVED");
		} catch (final IOException e) {
			// ERROR is sent
		}
		sendBroadcast(reply);
	}
}
