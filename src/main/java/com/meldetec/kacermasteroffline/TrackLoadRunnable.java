package com.meldetec.kacermasteroffline;

/**
 * Show the loaded track information
 */
final class TrackLoadRunnable implements Runnable
{

  /**
   * Activity instance
   */
  final Audio161979 activity;

  /**
   * Item instance
   */
  final AudioItem item;

  /**
   * Result instance
   */
  final ShoutcastInfo result;

  /**
   * Constructor
   *
   * @param audio161979 Activity instance
   * @param audioItem Item instance
   * @param shoutcastInfo Shoutcast information
   */
  TrackLoadRunnable(final Audio161979 audio161979, final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
  {
    activity = audio161979;
    item = audioItem;
    result = shoutcastInfo;
  }

  /**
   * Show the loaded track information
   */
  @Override
  public void run()
  {
    // Dialog 3 is closed before dialog 2 is shown.
    activity.removeDialog(3);

    activity.setTrackInfo(item, result);

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
