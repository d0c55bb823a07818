package com.meldetec.kacermasteroffline;

import android.widget.SeekBar;

/**
 * Handle playback progress change made by the user
 */
final class PlaybackSeekBarListener implements SeekBar.OnSeekBarChangeListener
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
  PlaybackSeekBarListener(final Audio161979 audio161979)
  {
    activity = audio161979;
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
    // Changes made in code, such as setProgress from the progress updater, have fromUser false.
    // They are ignored, so the updater never seeks the service.
    if (fromUser && activity.audioService != null) {
      // seek the service when the current playlist is playing
      if (activity.isPlayingPlaylist()) {
        // Seeks only while the shown playlist is the one playing. Otherwise only the time label
        // moves.
        activity.audioService.seekTo(progress);
      }

      // translate the time
      final String time = TimeFormatter.format(progress);
      activity.setCurrentTime(time);
    }
  }

  /**
   * Placeholder method
   */
  @Override
  public void onStartTrackingTouch(final SeekBar seekBar)
  {
  }

  /**
   * Placeholder method
   */
  @Override
  public void onStopTrackingTouch(final SeekBar seekBar)
  {
  }

}
