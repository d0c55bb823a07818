package com.meldetec.kacermasteroffline;

import android.view.View;

/**
 * Playback current time blinking handler
 */
final class PlaybackBlinkRunnable implements Runnable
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
  PlaybackBlinkRunnable(final Audio161979 audio161979)
  {
    activity = audio161979;
  }

  /**
   * Toggle the current time visibility
   */
  @Override
  public void run()
  {
    // Skipped entirely while the view is null, and the flag is not flipped.
    if (activity.currentTimeView != null) {
      if (activity.showTimeOnBlink) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      // Toggling each run alternates visible and invisible. Nothing here reposts the runnable.
      activity.showTimeOnBlink = !activity.showTimeOnBlink;
    }
  }

}
