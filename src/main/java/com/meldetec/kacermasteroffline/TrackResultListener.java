package com.meldetec.kacermasteroffline;

/**
 * Track load result listener class
 */
final class TrackResultListener implements TrackLoadListener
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
   * Constructor
   *
   * @param audio161973 Activity instance
   * @param audioItem Item instance
   */
  TrackResultListener(final Audio161973 audio161973, final AudioItem audioItem)
  {
    activity = audio161973;
    item = audioItem;
  }

  /**
   * Callback for track load
   */
  @Override
  public void onResult(final ShoutcastInfo result)
  {

    // The result is forwarded as received.
    activity.postTrackInfo(item, result);

  }

  /**
   * Remember the failing address for the error codes -3 and -1.
   *
   * @param uri The failing address.
   * @param errorCode The error code.
   */
  @Override
  public void onError(final String uri, final int errorCode)
  {
    // Only -3 and -1 overwrite lastBadStreamUri, so it holds the latest address that failed with either
    // code. Other codes leave it unchanged.
    switch (errorCode) {
      case -3:
      case -1:
        activity.lastBadStreamUri = uri;
        break;

      default:
        break;
    }
  }
}
