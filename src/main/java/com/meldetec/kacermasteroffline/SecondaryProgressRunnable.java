/*
 * Copies the service's playback position to the seek bar and the time label. While playback
 * continues, it reposts activity.positionUpdater every 1000 ms.
 */
package com.meldetec.kacermasteroffline;

final class SecondaryProgressRunnable implements Runnable {
    final Audio161982 activity;

    SecondaryProgressRunnable(Audio161982 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Without a service, nothing is updated and nothing is reposted, so the update loop ends.
        if (activity.audioService == null) return;
        if (activity.seekBar != null) {
            int pos = activity.audioService.getCurrentPosition();
            // A position of -1 is still passed to setProgress, but the label shows 0:00 instead of
            // a formatted time.
            if (pos != -1) {
                activity.seekBar.setProgress(pos);
                activity.setCurrentTime(TimeFormatter.format(pos));
            } else {
                activity.seekBar.setProgress(pos);
                activity.setCurrentTime("0:00");
            }
            // The loop reposts only while isPlaying is true, so pausing or stopping ends it until
            // something posts it again.
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            }
        }
    }
}
