/*
 * Broadcast receiver that keeps the activity it was built with; the activity's onStart registers
 * it for the ringtone service's RINGTONE_SET and ERROR actions, and onReceive only compares the
 * action.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio161973$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio161973 activity;

    public Audio161973$SetRingtoneReceiver(Audio161973 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.meldetec.kacermasteroffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.meldetec.kacermasteroffline.SetRingtoneService.ERROR".equals(action);
        }
    }
}
