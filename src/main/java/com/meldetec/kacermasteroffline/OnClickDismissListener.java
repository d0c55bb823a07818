package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

/**
 * Handler class for dialog dismiss
 */
final class OnClickDismissListener implements DialogInterface.OnClickListener
{

	/**
	 * Activity instance
	 */
	final Audio161973 activity;

	/**
	 * Handler constructor
	 *
	 * @param audio161973 Activity instance
	 */
	OnClickDismissListener(final Audio161973 audio161973)
	{
		// Every button clears showingTrackInfo whatever the value of which. Cancels are handled by
		// OnCancelDismissListener.
		activity = audio161973;
	}

	/**
	 * Handle click
	 *
	 * @param dialog Dialog instance
	 * @param which Click type
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// mark as not showing track info
		activity.showingTrackInfo = false;
	}

}
