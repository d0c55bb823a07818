package com.meldetec.kacermasteroffline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Playback service connection class
 */
final class PlaybackServiceConnection implements ServiceConnection
{

  /**
   * Activity instance
   */
  final Audio161979 activity;

  /**
   * Constructor
   *
   * @param audio161979 Activity instance
   */
  PlaybackServiceConnection(final Audio161979 audio161979)
  {
    activity = audio161979;
  }

  /**
   * Called when a connection to the Service has been established, with the IBinder of the communication channel to the Service.
   *
   * @param name The component name of the service that has been connected.
   * @param service The IBinder of the Service's communication channel, which you can now make calls on.
   */
  @Override
  public void onServiceConnected(final ComponentName name, final IBinder service)
  {
    // bind to the service
    final AudioCacheBinder binder = (AudioCacheBinder) service;
    // Throws ClassCastException unless the binder is an AudioCacheBinder whose getService()
    // returns an AudioService.
    activity.audioService = (AudioService) binder.getService();
    // Remains true until onServiceDisconnected.
    activity.serviceBound = true;

    // Runs after audioService is assigned, so the refresh sees the newly bound service.
    activity.refreshSeekBar();

    // send the paused state update
    if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
      if (activity.progressIndicator != null) {
        activity.progressIndicator.startBlinking();
      }
    }

    if (activity.playlist != null) {
      if (activity.audioService != null) {
        final Playlist servicePlaylist = activity.audioService.getPlaylist();
        // An absent or empty service playlist takes the activity's playlist. Otherwise the
        // service's playlist is adopted only when matches() holds, and a mismatch leaves both
        // unchanged.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // push the queue to the service
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.updatePlaylist();
          activity.audioService.setCacheFileName(Audio161979.getCacheFileName());
        } else {
          // On a match the activity, the service and the adapter end up sharing the service's
          // Playlist instance.
          if (activity.playlist.matches(servicePlaylist)) {
            // switch the playlist to the service playlist
            activity.playlist = servicePlaylist;

            activity.audioService.updatePlaylist();
            activity.audioService.setCacheFileName(Audio161979.getCacheFileName());
            Audio161979.getCacheFileName();
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        Audio161979.getCacheFileName();
        // Reached whenever a local playlist exists, regardless of which branch ran.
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
   * Called when a connection to the Service has been lost.
   * <p/>
   * This typically happens when the process hosting the service has crashed or been killed. This does not remove the ServiceConnection itself -- this binding to the service will remain active, and you will receive a call to onServiceConnected when the Service is next running.
   *
   * @param name The component name of the service whose connection has been lost.
   */
  @Override
  public void onServiceDisconnected(final ComponentName name)
  {
    // audioService is not cleared, only the bound flag.
    activity.serviceBound = false;
  }

}
