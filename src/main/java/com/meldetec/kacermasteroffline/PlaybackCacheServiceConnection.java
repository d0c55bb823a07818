package com.meldetec.kacermasteroffline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio161979 and selects that class's own cache file.
 */
final class PlaybackCacheServiceConnection implements ServiceConnection
{

  /**
   * Activity instance
   */
  final Audio161979 activity;

  /**
   * Activity constructor
   *
   * @param audio161979 Activity
   */
  PlaybackCacheServiceConnection(final Audio161979 audio161979)
  {
    activity = audio161979;
  }

  /**
   * Handle successful connection
   *
   * @param name Component
   * @param service Service
   */
  @Override
  public void onServiceConnected(final ComponentName name, final IBinder service)
  {
    // bind to the service
    final AudioCacheBinder binder = (AudioCacheBinder) service;
    activity.cacheService = (AudioCacheService) binder.getService();

    // Set before selectCache, so readiness is already true while the file is chosen.
    activity.cacheServiceBound = true;
    // The file name differs from the one Audio161973 selects.
    activity.cacheService.selectCache("Audio161979_cache.dat");
    Audio161979.getCacheFileName();
  }

  /**
   * Called when a connection to the Service has been lost.
   * <p/>
   * This typically happens when the process hosting the service has crashed or been killed.
   * This does not remove the ServiceConnection itself -- this binding to the service will
   * remain active, and you will receive a call to onServiceConnected when the Service is
   * next running.
   *
   * @param name The component name of the service whose connection has been lost.
   */
  @Override
  public void onServiceDisconnected(final ComponentName name)
  {
    // Readiness is cleared. The cacheService reference is kept.
    activity.cacheServiceBound = false;
    Audio161979.getCacheFileName();
  }
}
