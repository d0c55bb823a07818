/*
 * Shows the track-info dialog from the item alone, with no tag or Shoutcast data. It writes
 * straight into the activity's fields: it clears trackInfoItem and trackInfoTask, fills title,
 * file name and description from the item, sets the showing flag and opens dialog 2 after removing
 * dialog 3.
 */
package com.meldetec.kacermasteroffline;

/**
 * Show track info runnable
 */
final class TrackInfoFallbackRunnable implements Runnable
{

	/**
	 * Activity instance
	 */
	final Audio161973 activity;

	/**
	 * Track item
	 */
	final AudioItem item;

	/**
	 * Constructor
	 *
	 * @param audio161973 Activity instance
	 * @param audioItem Item instance
	 */
	TrackInfoFallbackRunnable(final Audio161973 audio161973, final AudioItem audioItem)
	{
		activity = audio161973;
		item = audioItem;
	}

	/**
	 * Show track info
	 */
	@Override
	public void run()
	{
		// Same dialog sequence as TrackInfoCallback, except the task is cleared before the fields
		// are filled.
		activity.removeDialog(3);

		// clear loading track
		activity.trackInfoItem = null;

		// clear the track info task
		activity.trackInfoTask = null;

		// No lookup result is used, so artist, album, year and shoutcast are always empty here.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		// The file name shown is the item's whole URI, not just its last segment.
		activity.trackInfoFileName = item.getUri();
		activity.trackInfoDescription = item.getDescription();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
