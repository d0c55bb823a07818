/*
 * Turns user drags on the playback seek bar into seeks of the activity's audio service and updates
 * the shown time from the same progress value.
 */
package com.meldetec.kacermasteroffline;

import android.widget.SeekBar;

/**
 * Handle playback progress change made by the user
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener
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
  SeekListener(final Audio161973 audio161973)
  {
    activity = audio161973;
  }

  /**
   * Translate the playback position to the time and seek the service.
   *
   * @param seekBar Seek bar
   * @param progress Progress
   * @param fromUser True if it is requested by the user
   */
  @Override
  public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
  {
    // Progress set in code (fromUser false) never seeks the service.
    if (fromUser && activity.audioService != null) {
      // seek the service when the current playlist is playing
      if (activity.isPlayingPlaylist()) {
        // The bar's progress goes unchanged to seekTo and to TimeFormatter.format, so both read
        // the same unit.
        activity.audioService.seekTo(progress);
      }

      // translate the time
      activity.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  /**
   * Nothing happens at the start or end of a drag; seeking follows every progress change while the
   * thumb moves.
   */
  @Override
  public void onStartTrackingTouch(final SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(final SeekBar seekBar)
  {
  }

}
