/*
 * Runs queued download requests one at a time on a worker thread: each request streams the
 * response of FROM_URI into the file at TO_PATH and ends with a broadcast of DOWNLOADED, CANCELLED
 * or ERROR. onStartCommand runs on the main thread and sees every intent before it is queued, and
 * it raises the cancelled flag when a CANCEL names the URI now downloading. The copy loop checks
 * that flag between buffers. currentUri and cancelled are the only state the two threads share,
 * and onHandleIntent resets both before each download.
 */
package com.meldetec.kacermasteroffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A partial file is deleted.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by the download on the worker thread.
	 */
	private volatile String currentUri;
	/**
	 * Set only by onStartCommand for the current URI and cleared at the start of each download, so
	 * a cancel never carries over to the next request.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT and both the source URI and the target path, so
	 * receivers can match it to their request.
	 */
	private void broadcast(final String action, final String uri, final String toPath) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
		intent.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * Returns null when the download completed or was cancelled, else the error message.
	 */
	private String download(final Intent intent, final String uri, final File file) throws IOException {
		// A MalformedURLException for a bad URI is an IOException, so it ends up as the ERROR
		// message built in onHandleIntent.
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			final String accept = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; any final status other than 200 returns an error
			// before the output file is opened.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return "HTTP " + code + " for " + uri;
			}
			final String type = connection.getContentType();
			final ArrayList<String> refused = intent.getStringArrayListExtra("com.meldetec.kacermasteroffline.extra.UNACCEPTABLE_MIME_TYPES");
			// The media type is compared without parameters: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg" before the lookup, so the refused list must hold lower-case types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				return "Unacceptable content type " + type + " for " + uri;
			}
			// DOWNLOADING is sent only after the checks pass, so a refused or failed response
			// never reports a download in progress.
			broadcast("com.meldetec.kacermasteroffline.FileDownloader.broadcast.DOWNLOADING", uri, file.getPath());
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so after a cancel at most the buffer
				// already read is written. The method still returns null, and onHandleIntent tells
				// a cancel from a success by the flag.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			return null;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Download requests have no action. A queued CANCEL was already taken in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents with an action, CANCEL included, were already handled in onStartCommand and are
		// dropped here without a broadcast.
		if (intent.getAction() != null) {
			return;
		}
		final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.TO_PATH");
		final File file = new File(toPath);
		// Reset before currentUri is published, so a CANCEL that matches the new URI can only set
		// the flag after this reset.
		cancelled = false;
		currentUri = uri;
		String error;
		try {
			error = download(intent, uri, file);
		} catch (final IOException e) {
			error = e.toString();
		}
		// Cleared before the result is judged, so a CANCEL arriving from now on no longer changes
		// the flag.
		currentUri = null;
		if (error == null && !cancelled) {
			final Intent done = new Intent("com.meldetec.kacermasteroffline.FileDownloader.broadcast.DOWNLOADED");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
			done.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", toPath);
			// The request's autoplay flag is passed through unchanged, false when the request had
			// none.
			done.putExtra(AudioCacheService.ARG_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.ARG_AUTOPLAY, false));
			sendBroadcast(done);
			return;
		}
		// Reached on cancel and on every error, so any file already at TO_PATH is deleted too,
		// even when the request failed before writing.
		file.delete();
		if (error == null) {
			broadcast("com.meldetec.kacermasteroffline.FileDownloader.broadcast.CANCELLED", uri, toPath);
		} else {
			// Unlike the other broadcasts, ERROR carries the message but no TO_PATH.
			final Intent failed = new Intent("com.meldetec.kacermasteroffline.FileDownloader.broadcast.ERROR");
			failed.addCategory(Intent.CATEGORY_DEFAULT);
			failed.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
			failed.putExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE", error);
			sendBroadcast(failed);
		}
	}

	/**
	 * Takes a CANCEL at once, so it ends the running download instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.meldetec.kacermasteroffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
			// A CANCEL for a URI that is not downloading right now changes nothing, and a queued
			// request for that URI still runs later. The intent is still passed on, and
			// onHandleIntent then drops it.
			if (uri != null && uri.equals(currentUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
