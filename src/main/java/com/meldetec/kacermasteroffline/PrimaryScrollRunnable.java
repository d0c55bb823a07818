package com.meldetec.kacermasteroffline;

import android.widget.ScrollView;

/**
 * Restores the saved trackInfoScrollY offset. The horizontal offset is always 0.
 */
final class PrimaryScrollRunnable implements Runnable {
    final Audio161979 player; final ScrollView scroller;
    PrimaryScrollRunnable(Audio161979 p, ScrollView s) { this.player = p; this.scroller = s; }
    @Override public final void run() { scroller.scrollTo(0, player.trackInfoScrollY); }
}
