/*
 * When the cache service binds, it is stored on the activity, marked bound and pointed at a fixed
 * cache file name. When it disconnects, only the bound flag is reset.
 */
package com.meldetec.kacermasteroffline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio161982 activity;

    CacheServiceConnection(Audio161982 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast throws ClassCastException unless the binder is an AudioCacheBinder.
        activity.cacheService = (AudioCacheService) ((AudioCacheBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.selectCache("Audio161982_cache.dat");
        Audio161982.getCacheFileName();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clears cacheServiceBound. cacheService keeps its last reference.
        activity.cacheServiceBound = false;
        Audio161982.getCacheFileName();
    }
}
