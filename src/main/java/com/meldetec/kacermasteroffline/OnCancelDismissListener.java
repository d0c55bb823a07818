package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

/**
 * Handler class for dialog dismiss
 */
final class OnCancelDismissListener implements DialogInterface.OnCancelListener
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
	OnCancelDismissListener(final Audio161973 audio161973)
	{
		// A cancel by back key or outside touch clears showingTrackInfo, as OnClickDismissListener
		// does for a button click.
		activity = audio161973;
	}

	/**
	 * Handle cancel button
	 *
	 * @param dialog Dialog instance
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// mark as not showing track info
		activity.showingTrackInfo = false;
	}

}
