/*
 * Holds an item and its Shoutcast result so the dialog swap can run later.
 */
package com.meldetec.kacermasteroffline;

/**
 * Replaces dialog 3 with dialog 2 showing the Shoutcast result.
 */
final class SecondaryTrackReadyRunnable implements Runnable {
    final Audio161982 player;
    final AudioItem item;
    final ShoutcastInfo result;
    SecondaryTrackReadyRunnable(Audio161982 player, AudioItem item, ShoutcastInfo result) { this.player = player; this.item = item; this.result = result; }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Fields are filled by setTrackInfo before dialog 2 is opened.
        player.setTrackInfo(item, result);
        // The flag set here is cleared by the cancel and click listeners when the dialog closes.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
