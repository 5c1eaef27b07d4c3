/*
 * Schedules, replaces or clears a one-shot alarm for the id carried by the incoming broadcast,
 * along with a delay in seconds and a message. Any earlier alarm for that id is cancelled first.
 * When the new alarm fires, it broadcasts the id and message to AlarmNotiReceiver.
 */
package com.nordanix.realfishing2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmBroadCastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("id", 0);
		int time = intent.getIntExtra("time", 0);
		String msg = intent.getStringExtra("msg");
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, AlarmNotiReceiver.class);
		alarmIntent.putExtra("id", id);
		alarmIntent.putExtra("msg", msg);
		// Using the id as request code gives each id its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes the message on it.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		am.cancel(sender);
		
		// A time of 60 fires 60 seconds from now, while zero, a negative time or a blank message
		// only clears.
		if(time > 0 && !msg.trim().equals("")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, time);
			
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		} else {
			sender.cancel();
		}
	}
}
