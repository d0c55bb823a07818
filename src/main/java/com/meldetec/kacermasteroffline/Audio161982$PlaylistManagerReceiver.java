/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's static last-playlist slot and given the repeat and shuffle modes stored in
 * the preferences. It is then handed to the audio service and shown in the list. When no saved
 * list could be loaded, it asks for an expansion, which arrives here later as PLAYLIST_EXPANDED
 * and ends the refresh spinner.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio161982$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio161982 activity;
	
	public Audio161982$PlaylistManagerReceiver(Audio161982 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Decided before the activity's playlist is replaced. It is true only when the service
			// exists and holds either no playlist or one matching the current list. The service is
			// therefore moved to the new list only if it was already on this screen's list.
			boolean serviceUsesList = true;
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& (!activity.audioService.getPlaylist().matches(activity.playlist)))
			{
				serviceUsesList = false;
			}
			// The modes come from the preferences, so a loaded list cannot bring back an older
			// shuffle or repeat setting.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playMode = activity.getPlaylistMode();
			Playlist lastPlaylist = Audio161982_PlaylistManager.getLastPlaylist();
			if (lastPlaylist != null)
			{
				activity.playlist = lastPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				// Only the loaded path writes the list back; the expand request itself carries
				// SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				if (serviceUsesList)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.updateSeekBar();
				// When the service is paused on this list, the elapsed time blinks as it does on a
				// Paused broadcast.
				if (activity.audioService != null && activity.isPlayingPlaylist())
				{
					if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
					{
						activity.startProgressBlink();
					}
				}
			}
		}
		else if ("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			/*
			 * If no saved playlist could be loaded, expand the playlist
			 * sources.
			 */
			activity.expandPlaylist();
		}
		else if ("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean serviceUsesList = true;
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& (!activity.audioService.getPlaylist().matches(activity.playlist)))
			{
				serviceUsesList = false;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playMode = activity.getPlaylistMode();
			Playlist lastPlaylist = Audio161982_PlaylistManager.getLastPlaylist();
			if (lastPlaylist != null)
			{
				activity.playlist = lastPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (serviceUsesList)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			// The spinner is hidden even when no expanded list is available.
			activity.hideProgress();
		}
		else if ("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			/* Nothing to do. */
		}
		else if ("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.STATUS");
			if (statusName != null)
			{
				// valueOf throws on a status name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING has an effect here: it ends the refresh spinner.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
				switch (playlistStatus)
				{
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;

					default:
						break;
				}
			}
		}
	}
}
