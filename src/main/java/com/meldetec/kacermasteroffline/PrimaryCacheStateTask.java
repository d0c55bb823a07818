/*
 * Reconciles the cache service's per-URL records with the player's playlist on a background
 * thread, and returns whether any record changed. With an audio service, it also starts queued
 * downloads and updates playing, streaming and paused states. Without one, only stale cached flags
 * are cleared. onPostExecute refreshes the list adapter only when the result is true.
 */
package com.meldetec.kacermasteroffline;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PrimaryCacheStateTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground dereferences it without a null check.
     */
    Audio161979 player;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed = false;
        // Without a playlist or a cache service nothing is scanned, and false is returned, so the
        // adapter is not refreshed.
        if (player.playlist == null || player.cacheService == null) {
            return new Boolean(changed);
        }

        // Both settings are read once per run, so a change during the loop is seen only on the
        // next run.
        boolean cacheOn   = CacheSettings.isCacheEnabled();
        boolean queueOn   = CacheSettings.isQueueEnabled();
        int size    = player.playlist.size();

        if (player.audioService != null) {
            // The service's current item is used only if the service is playing this same
            // playlist.
            boolean isCurrentPlaylist = player.playlist.matches(player.audioService.getPlaylist());

            AudioItem cur = null;
            if (isCurrentPlaylist) {
                cur = player.audioService.getCurrentItem();
            }
            else {
                // For another playlist a placeholder item is used. isCurrent never acts on its
                // own, because every later test pairs it with isCurrentPlaylist.
                cur = AudioItem.empty();
            }

            for (int i = 0; i < size; i++) {
                // Cancelling stops the loop between items, and the changes made so far stay in the
                // cache service.
                if (isCancelled()) break;
                AudioItem item = player.playlist.getItem(i);
                if (item == null) continue;
                String url = item.getUri();
                boolean isCurrent = item.isSameItem(cur);

                if (player.cacheService.contains(url)) {
                    CacheItem ci = player.cacheService.getItem(url);
                    // A cached record is cleared if caching is off or the player has no copy. For
                    // example, with cacheOn false, hasCopy is false, setCached(url, false) runs
                    // and changed becomes true even if a file exists.
                    if (ci.isCached()) {
                        boolean hasCopy = cacheOn && player.isCached(url);
                        if (!hasCopy) {
                            player.cacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                    CacheState state = ci.getState();
                    // A queued item starts downloading only if queueing is on, the item is
                    // cacheable and its source is not local. Starting a download does not set
                    // changed.
                    if (queueOn && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getSourceType().isLocal()) {
                            player.cacheService.startDownload(item.getUri(), false, false);
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // A playing or streaming state on any item other than the service's
                        // current item is reset to STOPPED.
                        if (!isCurrentPlaylist || !isCurrent) {
                            player.cacheService.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current item gets STREAMING, PLAYING or PAUSED from the service. changed is
                // set even when the state is unchanged, so every run refreshes the adapter while
                // the service is playing or paused.
                if (isCurrentPlaylist && isCurrent) {
                    if (player.audioService.isPlaying()) {
                        if (player.audioService.isStreaming()) {
                            player.cacheService.setStatus(url, CacheState.STREAMING);
                            changed = true;
                        }
                        else {
                            player.cacheService.setStatus(url, CacheState.PLAYING);
                            changed = true;
                        }
                    }
                    else if (player.audioService.isPaused()) {
                        player.cacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        }
        else {
            // Without an audio service only the cached-flag check runs. Statuses and downloads are
            // left alone.
            for (int i = 0; i < size; i++) {
                if (isCancelled()) break;
                AudioItem item = player.playlist.getItem(i);
                if (item == null) continue;
                String url = item.getUri();

                if (player.cacheService.contains(url)) {
                    CacheItem ci = player.cacheService.getItem(url);
                    if (ci.isCached()) {
                        boolean hasCopy = cacheOn && player.isCached(url);
                        if (!hasCopy) {
                            player.cacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is cast to BaseAdapter, so notifyDataSetChanged redraws the rows from the
        // updated cache records.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {}
}
