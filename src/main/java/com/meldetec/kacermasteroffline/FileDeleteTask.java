/*
 * Removes a cached file in the background and then, on the main thread, either updates the
 * requesting service's entry or reports the failure through that service.
 */
package com.meldetec.kacermasteroffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread. On success the entry is marked uncached and READY
 * and DELETED is broadcast; otherwise an error message is broadcast.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteRequest request;

	FileDeleteTask(final DeleteRequest request) {
		this.request = request;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// The path to delete comes from execute(), not from the request; File.delete also returns
		// false when the file is already gone, and that case is reported as an error.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		if (deleted) {
			request.service.setCached(request.uri, false);
			request.service.setStatus(request.uri, CacheState.READY);
			request.service.broadcastDeleted(request.uri, request.filePath);
		} else {
			request.service.broadcastErrorMessage(request.uri, "Cannot delete " + request.filePath);
		}
	}
}
