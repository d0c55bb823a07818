/*
 * Scrolls the given ScrollView to x 0 and the player's trackInfoScrollY. The offset is read when
 * run, not at construction.
 */
package com.meldetec.kacermasteroffline;

import android.widget.ScrollView;

final class PrimaryScrollRunnable implements Runnable {
    final Audio161979 player; final ScrollView scroller;
    PrimaryScrollRunnable(Audio161979 player, ScrollView scroller) { this.player = player; this.scroller = scroller; }
    @Override public final void run() { scroller.scrollTo(0, player.trackInfoScrollY); }
}
