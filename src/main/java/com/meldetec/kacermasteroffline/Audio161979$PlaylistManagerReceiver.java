/*
 * Reacts to the playlist manager's broadcasts for the activity it was built with. On LOADED or
 * EXPANDED it takes the manager's last playlist and gives it the stored repeat and shuffle modes.
 * It makes that the activity's playlist, hands it to the audio service, and redraws the list and
 * indicators. The LOADED path also saves the playlist and refreshes the seek bar. NOT_LOADED falls
 * back to an expand, and an expand error hides the refresh spinner. Every branch reads and writes
 * the activity's fields directly, so the outcome depends on the activity's playlist and service at
 * the moment the broadcast arrives.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart. Installs the playlists that Audio161979_PlaylistManager loads or expands.
 */
public class Audio161979$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The receiver works on this activity's fields, and the activity unregisters it in onStop, so
     * broadcasts are handled only between onStart and onStop.
     */
    final Audio161979 activity;

    public Audio161979$PlaylistManagerReceiver(Audio161979 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the branches, because each comparison calls equals on the
        // constant string.
        String action = intent.getAction();

        if ("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean update;

            // Decided before the playlist is replaced. True when the service is bound and either
            // has no playlist or is playing the old one, so the service follows the switch.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
                update = false;
            } else {
                update = true;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();

            // A null result leaves the activity's playlist, list and indicators exactly as they
            // were.
            Playlist playlist = Audio161979_PlaylistManager.getLastPlaylist();

            if (playlist != null) {
                this.activity.playlist = playlist;
                // The stored repeat and shuffle modes override those kept in the loaded playlist.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);

                // This runs before the list redraw, so the new playlist already has the index of
                // the track the service is on when the adapter shows it.
                this.activity.syncServicePlaylist(this.activity.playlist);

                // The indicators read the stored modes again, not the values on the playlist,
                // though both were just made equal.
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Only the LOADED path saves here; an expand started by requestExpandPlaylist asks
                // the manager to save after expanding.
                this.activity.savePlaylist();
                // The playlist is handed to the service again only when update was decided true
                // before the swap.
                if (update) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updatePlaylist();
                }

                this.activity.refreshSeekBar();

                // A bound service paused on this playlist makes the progress indicator blink, so
                // the paused state stays visible after the reload.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (this.activity.progressIndicator != null) {
                        this.activity.progressIndicator.startBlinking();
                    }
                }
            }
        } else if ("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so it is rebuilt from the resource arrays.
            this.activity.requestExpandPlaylist();
        } else if ("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean update;

            // Same decision as in the LOADED branch, taken before the activity's playlist is
            // replaced.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
                update = false;
            } else {
                update = true;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();

            Playlist playlist = Audio161979_PlaylistManager.getLastPlaylist();

            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);

                // Unlike the LOADED branch, this path neither saves the playlist nor refreshes the
                // seek bar.
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (update) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updatePlaylist();
                }
            }

            // The spinner is hidden even when the manager returned no playlist.
            this.activity.hideRefreshIndicator();
        } else if ("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.ERROR".equals(action)) {
            PlaylistStatus status;

            // A missing STATUS extra is ignored. An unknown name makes valueOf throw. Only
            // ERROR_EXPANDING hides the spinner.
            String extra = intent.getStringExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.STATUS");
            if (extra != null) {
                status = PlaylistStatus.valueOf(extra);
            } else {
                status = null;
            }

            if (status != null) {
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshIndicator();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
