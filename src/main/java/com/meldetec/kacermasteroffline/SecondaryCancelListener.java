/*
 * Clears the player's showingTrackInfo flag when the dialog is cancelled instead of closed with a
 * button.
 */
package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

final class SecondaryCancelListener implements DialogInterface.OnCancelListener {
    final Audio161982 player; SecondaryCancelListener(Audio161982 player) { this.player = player; }
    @Override public final void onCancel(DialogInterface dialog) { player.showingTrackInfo = false; }
}
