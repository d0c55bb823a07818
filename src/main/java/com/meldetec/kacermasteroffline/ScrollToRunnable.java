package com.meldetec.kacermasteroffline;

import android.widget.ScrollView;

/**
 * Scroll to saved position
 */
final class ScrollToRunnable implements Runnable
{

	/**
	 * Activity instance
	 */
	final Audio161973 activity;

	/**
	 * View
	 */
	final ScrollView scrollView;

	/**
	 * Constructor
	 *
	 * @param audio161973 Activity instance
	 * @param scroll ScrollView instance
	 */
	ScrollToRunnable(final Audio161973 audio161973, final ScrollView scroll)
	{
		activity = audio161973;
		scrollView = scroll;
	}

	/**
	 * Scroll to last saved position
	 */
	@Override
	public void run()
	{
		// Restores only the vertical offset, read from trackInfoScrollY at run time. x is always
		// 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
