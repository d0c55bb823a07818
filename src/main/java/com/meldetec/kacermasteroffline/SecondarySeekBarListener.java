/*
 * Handles seek bar drags for the activity. Changes made by code are ignored, and touch start and
 * stop do nothing.
 */
package com.meldetec.kacermasteroffline;

import android.widget.SeekBar;

final class SecondarySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio161982 activity;

    SecondarySeekBarListener(Audio161982 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (activity.audioService != null) {
                // The service seeks only while the activity's playlist is the one playing. The
                // time label follows the drag either way, as long as a service is bound.
                if (activity.isPlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
}
