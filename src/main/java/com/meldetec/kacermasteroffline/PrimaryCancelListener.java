/*
 * Clears the player's showingTrackInfo flag when the dialog is cancelled rather than dismissed
 * through a button.
 */
package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

final class PrimaryCancelListener implements DialogInterface.OnCancelListener {
    final Audio161979 player; PrimaryCancelListener(Audio161979 p) { this.player = p; }
    @Override public final void onCancel(DialogInterface dialog) { player.showingTrackInfo = false; }
}
