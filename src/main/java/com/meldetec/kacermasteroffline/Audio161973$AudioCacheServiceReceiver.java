/*
 * Broadcast receiver that holds a reference to the track-list activity; its onReceive leaves all
 * state unchanged.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio161973$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio161973 activity;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
    }
}
