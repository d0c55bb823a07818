/*
 * Shows a loaded Shoutcast result for an item: it closes dialog 3, hands the item and result to
 * the activity's setTrackInfo, marks the info as showing and opens dialog 2.
 */
package com.meldetec.kacermasteroffline;

/**
 * Show the loaded stream information
 */
final class TrackInfoRunnable implements Runnable
{

  /**
   * Activity instance
   */
  final Audio161973 activity;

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
   * @param audio161973 Activity instance
   * @param audioItem Item instance
   * @param shoutcastInfo Shoutcast information
   */
  TrackInfoRunnable(final Audio161973 audio161973, final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
  {
    activity = audio161973;
    item = audioItem;
    result = shoutcastInfo;
  }

  /**
   * Show the loaded stream information
   */
  @Override
  public void run()
  {
    // Dialog 3 is closed before dialog 2 is shown; onPrepareDialog fills dialog 2 from the fields.
    activity.removeDialog(3);

    // Must run before showDialog so the fields are set when dialog 2 is prepared.
    activity.setTrackInfo(item, result);

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
