/*
 * Turns the audio service's broadcasts into updates of the track-list activity. These are state
 * changes, seek position, now-playing text, track changes and errors. onStart constructs the
 * receiver with the activity, registers it, and onStop unregisters it. It writes straight into the
 * activity's package-private views and fields: seekBar, currentTimeView, progressIndicator and
 * statusText. For the rest it calls the activity's helpers, setTrackTitle, updatePlayPauseButtons
 * and refreshSeekBar, so the activity's fields are state it shares with those methods.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio161973$AudioServiceReceiver extends BroadcastReceiver {
    final Audio161973 activity;

    public Audio161973$AudioServiceReceiver(Audio161973 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every broadcast is dropped unless the activity's playlist matches the playlist the
        // service holds, so updates about another playlist leave this screen untouched.
        boolean playingPlaylist = this.activity.isPlayingPlaylist();
        if (playingPlaylist) {
            if ("com.meldetec.kacermasteroffline.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.STATE");
                intent.getIntExtra("com.meldetec.kacermasteroffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws NullPointerException when the extra is missing and
                // IllegalArgumentException when the name is unknown.
                PlaybackState state = PlaybackState.valueOf(extra);
                switch (state) {
                    case Preparing:
                        if (this.activity.audioService != null) {
                            // Preparing shows the service's now-playing text, shows the pause
                            // button, stops any blinking and resets the bar and the time label to
                            // zero before the new track starts.
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressIndicator != null && this.activity.currentTimeView != null) {
                            this.activity.progressIndicator.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshSeekBar reads the duration and position from the service and,
                        // while the service is playing, schedules the one-second updater.
                        this.activity.refreshSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressIndicator != null && this.activity.currentTimeView != null) {
                            this.activity.progressIndicator.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressIndicator != null) {
                            // Blinking marks a paused position; the Preparing, Playing and Stopped
                            // branches stop it and make the time label visible again.
                            this.activity.progressIndicator.startBlinking();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so the bar is looked up again before it is reset
                        // to zero.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressIndicator != null && this.activity.currentTimeView != null) {
                            this.activity.progressIndicator.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already reads the no_track text, so that
                        // placeholder survives a stop.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn for any state change, so the list reflects the new state of the
                // current track.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldetec.kacermasteroffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The same position value drives both the bar's progress and the formatted
                    // current-time label.
                    int position = intent.getIntExtra("com.meldetec.kacermasteroffline.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.meldetec.kacermasteroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string. Non-empty text is blanked while
                // the service is stopped and the title is not already the placeholder. For
                // example, service Stopped, statusText "Song A" and new text "Song B" give an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null
                        && this.activity.audioService.getPlaybackState() == PlaybackState.Stopped
                        && this.activity.statusText != null
                        && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if ("com.meldetec.kacermasteroffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Rebuilding the options menu reruns onCreateOptionsMenu, which gives the share
                // action a share intent for the new track.
                this.activity.supportInvalidateOptionsMenu();
            } else if ("com.meldetec.kacermasteroffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
