/*
 * Passes a fired alarm on to the NotiManager service, keeping the device awake while that service
 * starts.
 */
package com.nordanix.realfishing2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmNotiReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), NotiManager.class.getName());
		// The same intent, with its id and msg extras, is redirected to NotiManager.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
