/*
 * Clears the player's showingTrackInfo flag on any button click of the dialog. The which argument
 * is not examined.
 */
package com.meldetec.kacermasteroffline;

import android.content.DialogInterface;

final class SecondaryClickListener implements DialogInterface.OnClickListener {
    final Audio161982 player; SecondaryClickListener(Audio161982 player) { this.player = player; }
    @Override public final void onClick(DialogInterface dialog, int which) { player.showingTrackInfo = false; }
}
