package com.meldetec.kacermasteroffline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, takes over the service's playlist if it matches, or hands the activity's playlist to
 * the service. The mode indicators are updated on every path.
 */
final class AudioServiceConnection implements ServiceConnection {

    final Audio161982 activity;
    AudioServiceConnection(Audio161982 activity) { this.activity = activity; }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((AudioCacheBinder) service).getService();
        activity.isServiceBound = true;
        activity.updateSeekBar();
        // A paused service is reflected in the UI straight after binding.
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            activity.startProgressBlink();
        }

        // With no local playlist, syncing is skipped but the mode indicators are still updated.
        if (activity.playlist == null || activity.audioService == null) {
            activity.updateModeIndicators();
            return;
        }

        Playlist servicePlaylist = activity.audioService.getPlaylist();

        // A matching non-empty service playlist replaces the local one so both share one instance.
        // A non-matching one is left untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (activity.playlist.matches(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.updatePlaylist();
                activity.audioService.setCacheFileName(Audio161982.getCacheFileName());
                Audio161982.getCacheFileName();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
        } else {
            // An empty or absent service playlist is given the activity's playlist.
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.updatePlaylist();
            activity.audioService.setCacheFileName(Audio161982.getCacheFileName());
        }

        Audio161982.getCacheFileName();
        // The saved list state is restored only after the playlist is settled.
        if (activity.needsSync) {
            activity.updateListAdapter(activity.getListView());
        }

        // The screen's own list takes the modes stored by any screen; an already shuffled list keeps its order.
        activity.playlist.setRepeatMode(activity.getRepeatMode());
        if (activity.getPlaylistMode() == PlayOrder.SHUFFLE && activity.playlist.getPlayOrder() != PlayOrder.SHUFFLE) {
            activity.playlist.shuffle();
        }
        activity.playlist.setPlayOrder(activity.getPlaylistMode());
        activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService keeps its last reference.
        activity.isServiceBound = false;
    }
}
