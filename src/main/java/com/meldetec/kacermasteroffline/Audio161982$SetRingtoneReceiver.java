/*
 * Receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts. onStart registers it for
 * the activity and onStop unregisters it; its handler leaves the activity and its screen
 * unchanged.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio161982$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio161982 activity;
	
	public Audio161982$SetRingtoneReceiver(Audio161982 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"com.meldetec.kacermasteroffline.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.meldetec.kacermasteroffline.SetRingtoneService.ERROR".equals(action);
		}
	}
}
