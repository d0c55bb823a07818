/*
 * Updates the seek bar and current-time label from audioService's current position. While playback
 * continues, it reschedules activity.seekBarUpdater once a second. A missing service or seek bar
 * makes the run do nothing and stops the cycle.
 */
package com.meldetec.kacermasteroffline;

/**
 * Handle seek bar
 */
final class PlayerProgressUpdater implements Runnable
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
	PlayerProgressUpdater(final Audio161973 audio161973)
	{
		activity = audio161973;
	}

	/**
	 * Handle seek bar
	 */
	@Override
	public void run()
	{
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int progress = activity.audioService.getCurrentPosition();
				// A -1 position means there is no usable position, so the label reads 0:00, while
				// the bar itself still receives -1.
				if (progress != -1) {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime(TimeFormatter.format(progress));
				} else {
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime("0:00");
				}

				// Posting through the seek bar keeps the next update on that view's UI thread.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
				}
			}
		}
	}

}
