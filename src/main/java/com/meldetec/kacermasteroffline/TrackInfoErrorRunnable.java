/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; because it
 * touches the UI, it must run on the UI thread.
 */
package com.meldetec.kacermasteroffline;

import android.widget.Toast;

/**
 * Show track info error runnable
 */
final class TrackInfoErrorRunnable implements Runnable
{

  /**
   * Activity instance
   */
  final Audio161973 activity;

  TrackInfoErrorRunnable(final Audio161973 audio161973)
  {
    activity = audio161973;
  }

  @Override
  public void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
