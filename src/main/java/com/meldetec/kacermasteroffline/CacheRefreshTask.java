/*
 * Brings the cache service's per-item flags and states in line with the activity's playlist on a
 * background thread, and redraws the list afterwards only if something changed. doInBackground
 * walks activity.playlist and, for entries audioCacheService already knows, clears stale cached
 * flags. When audioService is present it also starts queued downloads and moves PLAYING, STREAMING
 * and PAUSED states to match the current service item. The Boolean it returns reaches
 * onPostExecute on the UI thread, which calls notifyDataSetChanged on the list adapter. activity
 * must be assigned before execute, since doInBackground dereferences it straight away.
 */
package com.meldetec.kacermasteroffline;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Cache refresh background task
 */
final class CacheRefreshTask extends AsyncTask
{

	/**
	 * Activity instance
	 */
	Audio161973 activity;

	/**
	 * Do the background processing
	 *
	 * @param params Parameters
	 * @return Result
	 */
	@Override
	protected Object doInBackground(final Object[] params)
	{
		// Only ever goes from false to true, so one changed item is enough to ask for a redraw.
		boolean refreshRequired = false;

		// Without a playlist or a cache service nothing is scanned and the result is false.
		if (activity.playlist != null && activity.audioCacheService != null) {
			// Settings are read once per run, so a change made during the scan takes effect on the
			// next run.
			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean downloadEnabled = CacheSettings.isQueueEnabled();

			if (activity.audioService != null) {
				// The service's current item counts only when both playlists match; otherwise the
				// comparison item is AudioItem.empty().
				final boolean same = activity.playlist.matches(activity.audioService.getPlaylist());
				final AudioItem playingItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// update the cache from the current playlist
				int playlistSize = activity.playlist.size();
				// Cancelling stops the scan early, but updates already sent to the cache service
				// stay in place.
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String audioPath = item.getUri();
						boolean playing = item.isSameItem(playingItem);
						// Only entries the cache service already holds get flag and download
						// handling; the playing-status block below runs either way.
						if (activity.audioCacheService.contains(audioPath)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);

							// reset the cached flag
							boolean changed = false;
							// A cached item loses its flag unless caching is on and its file
							// exists. For example, with cacheEnabled false every cached item
							// is reset.
							if (cacheItem.isCached() && !(
							 cacheEnabled && activity.isCached(
							  audioPath))) {
								changed = true;
								activity.audioCacheService.setCached(audioPath, false);
							}

							CacheState cacheStateValue = cacheItem.getState();

							// start downloading queued items
							if (downloadEnabled && cacheStateValue == CacheState.QUEUED) {
								if (item.isCacheable() && !activity.isCached(
								 audioPath)) {
									activity.audioCacheService.startDownload(
									 item.getUri(), false, false);
								}
							} else if (cacheStateValue == CacheState.PLAYING || cacheStateValue == CacheState.STREAMING) {
								// An entry left PLAYING or STREAMING that is not the service's
								// current item becomes STOPPED; for example, if item A is PLAYING
								// while the service plays B, A is stopped.
								if (!same || !playing) {
									activity.audioCacheService.setStatus(audioPath,
									 CacheState.STOPPED
									);
									changed = true;
								}
							}

							if (changed) {
								refreshRequired = true;
							}
						}

						// check if the item is being played
						if (same && playing) {
							if (activity.audioService.isPlaying()) {
								// Streaming is checked before file playback; if the item is
								// neither playing nor paused, its status is left as it is.
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(
									 audioPath, CacheState.STREAMING);
									refreshRequired = true;
								} else {
									activity.audioCacheService.setStatus(audioPath,
									 CacheState.PLAYING
									);
									refreshRequired = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(audioPath,
								 CacheState.PAUSED
								);
								refreshRequired = true;
							}
						}
					}
				}
			} else {
				// With no audio service only stale cached flags are cleared; no downloads start
				// and no status changes.
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String audioPath = item.getUri();

						// reset the cached flag
						if (activity.audioCacheService.contains(audioPath)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
							final boolean changed;
							if (cacheItem.isCached() && !(
							 cacheEnabled && activity.isCached(
							  audioPath))) {
								activity.audioCacheService.setCached(audioPath, false);
								changed = true;
							} else {
								changed = false;
							}
							if (changed) {
								refreshRequired = true;
							}
						}
					}
				}
			}
		}

		// Boxed so onPostExecute can read it back from the untyped result.
		return new Boolean(refreshRequired);
	}

	/**
	 * Cancelled
	 */
	@Override
	protected void onCancelled()
	{

	}

	/**
	 * Call when done
	 */
	@Override
	protected void onPostExecute(final Object result)
	{
		final Boolean refresh = (Boolean)result;
		// A cancelled task never redraws, even if it already changed cache entries.
		if (!isCancelled() && refresh) {
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
