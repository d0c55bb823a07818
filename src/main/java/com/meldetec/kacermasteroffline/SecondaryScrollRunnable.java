/*
 * Scrolls the given ScrollView to x 0 and the player's trackInfoScrollY. The offset is read when
 * run, not when constructed.
 */
package com.meldetec.kacermasteroffline;

import android.widget.ScrollView;

final class SecondaryScrollRunnable implements Runnable {
    final Audio161982 player; final ScrollView scroller;
    SecondaryScrollRunnable(Audio161982 player, ScrollView scroller) { this.player = player; this.scroller = scroller; }
    @Override public final void run() { scroller.scrollTo(0, player.trackInfoScrollY); }
}
