package com.meldetec.kacermasteroffline;

/**
 * Track info callback class
 */
final class TrackInfoCallback implements TrackInfoListener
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
	TrackInfoCallback(final Audio161973 audio161973, final AudioItem audioItem)
	{
		activity = audio161973;
		item = audioItem;
	}

	/**
	 * Handle track info received
	 *
	 * @param result Track info
	 */
	@Override
	public void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3 is removed first. Dialog 2 is shown last, after every track field has been set.
		activity.removeDialog(3);

		// clear loading track
		activity.trackInfoItem = null;

		activity.trackInfoTitle = item.getTitle();

		// set the track data
		// A null result still shows the dialog, with empty artist, album and year. Title and file
		// name always come from the item.
		if (result != null) {
			activity.trackInfoArtist = result.getArtist();
			activity.trackInfoAlbum = result.getAlbum();
			activity.trackInfoYear = result.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoFileName = item.getUri();
		activity.trackInfoDescription = item.getDescription();

		// Set before showDialog. The dismiss and cancel listeners reset it to false.
		activity.showingTrackInfo = true;

		// clear the track info task
		activity.trackInfoTask = null;

		activity.showDialog(2);
	}

}
