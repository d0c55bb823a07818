/*
 * Receives the ringtone service's result broadcasts for its activity; onStop unregisters it and
 * clears the activity's field, and the next onStart builds and registers a fresh instance.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it keeps the
 * activity it was created for.
 */
public class Audio161979$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio161979 activity;

    public Audio161979$SetRingtoneReceiver(Audio161979 activity) {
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
