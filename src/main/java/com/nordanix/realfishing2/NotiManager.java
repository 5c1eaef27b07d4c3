/*
 * Turns an intent carrying "id" and "msg" extras into a status-bar notification on the
 * IntentService worker thread. onHandleIntent passes the extras and the app name to myNoti, then
 * pauses before AlarmNotiReceiver completes the wakeful intent.
 */
package com.nordanix.realfishing2;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class NotiManager extends IntentService {
	public NotiManager() {
		super("NotiManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        String title = getApplicationContext().getString(R.string.app_name);
		// A missing "id" extra yields 0, and posting again with the same id replaces the earlier
		// notification.
		int noti_id = intent.getIntExtra("id", 0);
		String noti_msg = intent.getStringExtra("msg");

		// The message is used as both the ticker and the body text.
		myNoti(getApplicationContext(), noti_id, noti_msg, title, noti_msg );

		// wait for some time. Display Notification. Then, I release the wakelock
		try {
			Thread.sleep(3 * 1000); 
		} catch (InterruptedException e) {
		}

		AlarmNotiReceiver.completeWakefulIntent(intent);
	}

	public static void myNoti(Context mContext, int no, String aMessage, String title, String msg) {

        // Below Honeycomb (API 11), nothing is posted.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
            return;
        }

		final NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
		.setSmallIcon(R.drawable.ic_statusbar)
		.setContentTitle(title)          
		.setContentText(msg)
		.setTicker(aMessage)
		.setWhen(System.currentTimeMillis())
		.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
		.setAutoCancel(true);

		// The cast requires app_icon to resolve to a bitmap drawable.
		BitmapDrawable bd = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.app_icon);
		builder.setLargeIcon(bd.getBitmap());
		
		Intent intent = new Intent(mContext, UnityPlayerNativeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

		// Adding the parent stack lets Back from the opened activity follow its declared parents.
		stackBuilder.addParentStack(UnityPlayerNativeActivity.class);
	    stackBuilder.addNextIntent(intent);
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
    	// extras.
    	PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    	builder.setContentIntent(resultPendingIntent);
		nm.notify(no, builder.build());
	}
}
