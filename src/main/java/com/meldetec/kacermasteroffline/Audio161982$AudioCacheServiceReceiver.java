/*
 * Broadcast receiver holding the audio list activity; its onReceive takes no action on any
 * broadcast.
 */
package com.meldetec.kacermasteroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio161982$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio161982 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
