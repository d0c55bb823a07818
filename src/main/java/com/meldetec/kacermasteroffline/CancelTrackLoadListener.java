package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

/**
 * Cancel track load listener class
 */
final class CancelTrackLoadListener implements DialogInterface.OnCancelListener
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
	CancelTrackLoadListener(final Audio161973 audio161973)
	{
		activity = audio161973;
	}

	/**
	 * Callback method
	 *
	 * @param dialog Dialog instance
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// With no task set, cancelling does nothing, and dialog 3 is not removed here.
		if (activity.trackInfoTask != null) {
			// cancel(true) allows interrupting the task thread. Cleanup follows at once, without
			// waiting for the task to stop.
			activity.trackInfoTask.cancel(true);

			// clear the track info task
			activity.trackInfoTask = null;

			// clear loading track
			activity.trackInfoItem = null;

			activity.removeDialog(3);
		}
	}

}
