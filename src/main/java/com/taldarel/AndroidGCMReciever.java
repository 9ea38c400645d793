/*
 * Receives push-message broadcasts and forwards the intent itself, extras included, to
 * NotificationService or UpdateColors, depending on its "task" value. The device is kept awake
 * until the service starts. Any other task value is ignored.
 */
package com.taldarel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// Routes incoming push messages to the matching service based on the "task" extra
public class AndroidGCMReciever extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String task = intent.getStringExtra("task");
		if("notification".equals(task)){
			ComponentName comp = new ComponentName(context, NotificationService.class);

			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
			// setComponent retargets the received intent, so the service gets the same extras.
			// RESULT_OK is then reported back for the broadcast.
			setResultCode(Activity.RESULT_OK);
		} else if( "update_colours".equals(task) ){
			ComponentName comp = new ComponentName(context, UpdateColors.class);

			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);
		}

	}
}
