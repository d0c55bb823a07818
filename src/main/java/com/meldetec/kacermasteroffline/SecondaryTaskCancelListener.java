/*
 * On dialog cancel, any running info task is cancelled and cleared, along with the pending item,
 * and dialog 3 is removed. With no task it does nothing.
 */
package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

final class SecondaryTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio161982 player; SecondaryTaskCancelListener(Audio161982 player) { this.player = player; }
    @Override public final void onCancel(DialogInterface dialog) {
        if (player.infoTask != null) {
            player.infoTask.cancel(true);
            player.infoTask = null;
            player.pendingItem = null;
            player.removeDialog(3);
        }
    }
}
