package com.meldetec.kacermasteroffline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Player service connection class
 */
final class PlayerServiceConnection implements ServiceConnection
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
	PlayerServiceConnection(final Audio161973 audio161973)
	{
		activity = audio161973;
	}

	/**
	 * \brief Called when a connection to the Service has been established, with the IBinder of the communication channel to the Service.
	 *
	 * \param name The component name of the service that has been connected.
	 * \param service The IBinder of the Service's communication channel, which you can now make calls on.
	 */
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// bind to the service
		final AudioCacheBinder binder = (AudioCacheBinder)service;
		// The binder must be an AudioCacheBinder whose getService() returns an AudioService, or
		// these casts throw ClassCastException.
		activity.audioService = (AudioService)binder.getService();
		// Stays true until onServiceDisconnected clears it.
		activity.serviceBound = true;

		activity.refreshSeekBar();

		// send the paused state update
		if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
			if (activity.progressIndicator != null) {
				activity.progressIndicator.startBlinking();
			}
		}

		// A null or empty service playlist is replaced by the activity's playlist. A non-empty one
		// is adopted only when matches() holds; otherwise each side keeps its own.
		if (activity.playlist != null) {
			if (activity.audioService != null) {
				final Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service instance puts activity, service and adapter on one
					// shared Playlist object.
					if (activity.playlist.matches(servicePlaylist)) {
						// switch the playlist to the service playlist
						activity.playlist = servicePlaylist;

						activity.audioService.updatePlaylist();
						activity.audioService.setCacheFileName(Audio161973.getCacheFileName());
						Audio161973.getCacheFileName();
						final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// push the playlist to the service
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
					activity.audioService.setCacheFileName(Audio161973.getCacheFileName());
				}
				Audio161973.getCacheFileName();
				// Checked whenever a local playlist exists, whichever branch ran above.
				if (activity.needsListRefresh) {
					activity.updateListAdapter(activity.getListView());
				}
			}
			// The screen's own list takes the modes stored by any screen; an already shuffled list keeps its order.
			activity.playlist.setRepeatMode(activity.getRepeatMode());
			if (activity.getPlaylistMode() == PlayOrder.SHUFFLE && activity.playlist.getPlayOrder() != PlayOrder.SHUFFLE) {
				activity.playlist.shuffle();
			}
			activity.playlist.setPlayOrder(activity.getPlaylistMode());
		}

		// update player controls
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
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
		// Only the flag is cleared; audioService keeps its last reference.
		activity.serviceBound = false;
	}

}
