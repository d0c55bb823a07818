/*
 * On dialog cancel, a pending info task is cancelled. Then the task and the pending item are
 * cleared and dialog 3 is removed.
 */
package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

final class PrimaryTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio161979 player; PrimaryTaskCancelListener(Audio161979 p) { this.player = p; }
    @Override public final void onCancel(DialogInterface dialog) {
        // With no task, dialog 3 is not removed here either.
        if (player.infoTask != null) {
            player.infoTask.cancel(true);
            player.infoTask = null;
            player.pendingItem = null;
            player.removeDialog(3);
        }
    }
}
