/*
 * Removes dialog 3 and shows a long toast that the track info could not be fetched. The player is
 * the toast's context.
 */
package com.meldetec.kacermasteroffline;

import android.widget.Toast;

final class SecondaryToastRunnable implements Runnable {
    final Audio161982 player;
    SecondaryToastRunnable(Audio161982 player) { this.player = player; }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
