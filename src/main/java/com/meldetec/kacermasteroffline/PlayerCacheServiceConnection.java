package com.meldetec.kacermasteroffline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Player cache service connection
 */
final class PlayerCacheServiceConnection implements ServiceConnection
{

	/**
	 * Activity instance
	 */
	final Audio161973 activity;

	/**
	 * Constructor
	 *
	 * @param audio161973 Activity instance
	 */
	PlayerCacheServiceConnection(final Audio161973 audio161973)
	{
		activity = audio161973;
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
		final AudioCacheBinder binder = (AudioCacheBinder)service;
		// Same binder type as the playback connection, but getService() is cast to
		// AudioCacheService here.
		activity.audioCacheService = (AudioCacheService)binder.getService();
		// cacheServiceBound is already true by the time the cache file is selected.
		activity.cacheServiceBound = true;
		// Each activity class selects its own cache file name.
		activity.audioCacheService.selectCache("Audio161973_cache.dat");
		Audio161973.getCacheFileName();
	}

	/**
	 * \brief Called when a connection to the Service has been lost.
	 *
	 * This typically happens when the process hosting the service has crashed or been killed. This does not remove the ServiceConnection itself -- this binding to the service will remain active, and you will receive a call to onServiceConnected when the Service is next running.
	 * \param name The component name of the service whose connection has been lost.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		// Only readiness is dropped. audioCacheService keeps its last reference.
		activity.cacheServiceBound = false;
		Audio161973.getCacheFileName();
	}
}
