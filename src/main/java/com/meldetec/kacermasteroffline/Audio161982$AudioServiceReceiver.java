/*
 * Turns the audio service's broadcasts into updates of the activity's controls: play and pause
 * buttons, seek bar, elapsed time, title and the options menu. onStart builds it with the activity
 * and registers it for five actions, and onStop unregisters it. It writes straight into the
 * activity's package-private fields and calls its helpers. It ignores every broadcast unless the
 * activity's playlist matches the one the service holds.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio161982$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio161982 activity;
	
	public Audio161982$AudioServiceReceiver(Audio161982 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts about another list leave this screen alone, because isPlayingPlaylist is
		// false when the service is missing or holds a different playlist.
		if (activity.isPlayingPlaylist())
		{
			if ("com.meldetec.kacermasteroffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.STATE");
				intent.getIntExtra("com.meldetec.kacermasteroffline.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on a
				// missing or unknown name.
				switch (PlaybackState.valueOf(stateName))
				{
					case Playing:
						this.activity.updateSeekBar();
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopProgressBlink();
						break;

					case Paused:
						this.activity.updatePlayPauseButtons(false);
						this.activity.startProgressBlink();
						break;

					case Stopped:
					{
						this.activity.resetSeekBar();
						this.activity.updatePlayPauseButtons(false);
						this.activity.stopProgressBlink();
						// On stop the title is blanked, unless it already reads the no-track text,
						// which is left showing.
						if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
						{
							this.activity.setTrackTitle("");
						}
						break;
					}

					// While a track prepares, the buttons show pause and the elapsed time restarts
					// at 0:00 before any POSITION_CHANGED arrives.
					case Preparing:
						if (this.activity.audioService != null)
						{
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopProgressBlink();
						if (this.activity.seekBar != null)
						{
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// Each state change redraws the rows, so the adapter can show the new state of the
				// current track.
				BaseAdapter baseAdapter = (BaseAdapter)this.activity.getListAdapter();
				if (baseAdapter != null)
				{
					baseAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.meldetec.kacermasteroffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (this.activity.seekBar != null)
				{
					// A missing SEEK_POSITION reads as 0 and shows 0:00.
					int currentPosition = intent.getIntExtra("com.meldetec.kacermasteroffline.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(currentPosition);
					this.activity.setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.meldetec.kacermasteroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusMessage = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. When the service is
				// stopped, any other text becomes empty unless the title already reads no-track.
				if (statusMessage == null || statusMessage.length() == 0)
				{
					statusMessage = this.activity.getString(R.string.no_track);
				}
				else if (this.activity.audioService != null && this.activity.audioService.getPlaybackState() == PlaybackState.Stopped)
				{
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
					{
						statusMessage = "";
					}
				}
				this.activity.setTrackTitle(statusMessage);
			}
			else if ("com.meldetec.kacermasteroffline.broadcast.TRACK_CHANGED".equals(action))
			{
				this.activity.supportInvalidateOptionsMenu();
			}
			else if ("com.meldetec.kacermasteroffline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
