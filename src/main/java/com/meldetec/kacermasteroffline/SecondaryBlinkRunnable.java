package com.meldetec.kacermasteroffline;

import android.view.View;

/**
 * Toggles the current-time view so it blinks. showTimeOnBlink true means this run shows it. Without
 * the view nothing changes.
 */
final class SecondaryBlinkRunnable implements Runnable {
    final Audio161982 activity;
    SecondaryBlinkRunnable(Audio161982 activity) { this.activity = activity; }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.showTimeOnBlink) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.showTimeOnBlink = !activity.showTimeOnBlink;
        }
    }
}
