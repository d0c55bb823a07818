package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the analytics and ad service's activity tracking, which is not rebuilt: the
 * lifecycle calls record nothing.
 */
final class ActivityTracker {
    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
