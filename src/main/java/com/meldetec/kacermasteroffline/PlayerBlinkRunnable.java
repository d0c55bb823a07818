package com.meldetec.kacermasteroffline;

import android.view.View;

/**
 * Player current time blinking handler
 */
final class PlayerBlinkRunnable implements Runnable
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
	PlayerBlinkRunnable(final Audio161973 audio161973)
	{
		activity = audio161973;
	}

	/**
	 * Toggle the current time visibility
	 */
	@Override
	public void run()
	{
		// Does nothing while the view is null, and the flag stays unchanged.
		if (activity.currentTimeView != null) {
			if (activity.showTimeOnBlink) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipping on each run makes successive calls alternate between visible and invisible.
			// This runnable never reschedules itself.
			activity.showTimeOnBlink = !activity.showTimeOnBlink;
		}
	}

}
