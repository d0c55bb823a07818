/*
 * Runs on the IntentService worker thread: it opens the file named by the FILENAME extra, decodes
 * it with AudioCacheMap.read and broadcasts exactly one reply per request. The reply carries the
 * file name either way, so a receiver can tell which load it answers.
 */
package com.meldetec.kacermasteroffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the named file in the app's files directory, and replies LOADED with
 * the map, or ERROR, with the file name. A missing file loads an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
		// The reply starts as ERROR; only a finished read switches it to LOADED, so any exception
		// leaves ERROR in place.
		final Intent reply = new Intent("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
		try {
			AudioCacheMap map;
			try {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					// Closed in finally, so a failed read still releases the file before the reply
					// goes out.
					in.close();
				}
			} catch (final FileNotFoundException e) {
				map = new AudioCacheMap();
			}
			reply.setAction("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.LOADED");
			reply.putExtra("com.meldetec.kacermasteroffline.extra.AUDIO_CACHE", map);
		} catch (final IOException | IllegalArgumentException e) {
			// An unreadable file, or an unknown state name in it, sends ERROR
		}
		sendBroadcast(reply);
	}
}
