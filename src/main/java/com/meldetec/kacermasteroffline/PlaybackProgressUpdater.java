/*
 * Copies the audio service's playback position into the seek bar and current-time text. While the
 * service keeps playing, it reposts activity.seekBarUpdater one second later. Once playback stops,
 * updates stop until something posts it again.
 */
package com.meldetec.kacermasteroffline;

/**
 * Handle playback seek bar
 */
final class PlaybackProgressUpdater implements Runnable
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
  PlaybackProgressUpdater(final Audio161979 audio161979)
  {
    activity = audio161979;
  }

  /**
   * Handle seek bar
   */
  @Override
  public void run()
  {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        int progress = activity.audioService.getCurrentPosition();
        // A position of -1 is still written to the bar, but the time shows 0:00 instead of a
        // formatted -1.
        if (progress != -1) {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTime(TimeFormatter.format(progress));
        } else {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTime("0:00");
        }

        // Checked after the update, so the last position is shown even when playback has just
        // ended.
        if (activity.audioService.isPlaying()) {
          activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
        }
      }
    }
  }

}
