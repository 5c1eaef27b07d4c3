package com.nordanix.realfishing2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import gameserver.GameServerStub;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The start: launches the app under Robolectric as Android does, then plays the part of the game's
// Unity scripts (not in this repo) for each task. Run it with `mvn -q test -Dtest=Example`.
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		UnityPlayerNativeActivity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		System.out.println("Started: " + activity.getString(R.string.app_name) + ", "
				+ activity.getLocalClassName() + " is running, main activity set: "
				+ (UnityPlayerNativeActivity.mMainActivity == activity));

		// A local notification, scheduled, shown when its alarm fires, then cancelled
		Application app = activity.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		scheduleNotification(app, 7, 60, "Your fish are biting!");
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		System.out.println("Alarm set for " + new Date(alarm.getTriggerAtMs()) + ", "
				+ (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s ahead (RTC_WAKEUP: "
				+ (alarm.getType() == AlarmManager.RTC_WAKEUP) + "), to "
				+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());

		Notification notification = fireAlarm(app, alarm, 7);
		System.out.println("Notification " + 7 + " posted: title \"" + shadowOf(notification).getContentTitle()
				+ "\", text \"" + shadowOf(notification).getContentText() + "\"");

		scheduleNotification(app, 7, 0, "Your fish are biting!");
		System.out.println("After a broadcast with time 0: " + shadowOf(am).getScheduledAlarms().size() + " alarm left");

		// A purchase and the end of the tutorial, reported to the server's stand-in
		System.setProperty("game.server.ip", "127.0.0.1");
		try (GameServerStub server = new GameServerStub()) {
			setPlayer(activity, 1001);
			New_NetworkMgr purchase = report(activity, New_NetworkMgr.PACKET_H_IAP_RECORD);
			System.out.println("Purchase report: m_nResult " + purchase.m_nResult + ", m_nCoin " + New_NetworkMgr.m_nCoin
					+ ", purchaseState " + activity.purchaseState + " (the stand-in cannot verify a store signature)");
			report(activity, New_NetworkMgr.PACKET_H_TUTORIALEND);
			for (int i = 0; i < 50 && server.received().size() < 2; i++) {
				Thread.sleep(100);
			}
			for (GameServerStub.Packet packet : server.received()) {
				System.out.println("Server received body kind " + packet.bodyKind + " from user " + packet.userIndex
						+ " (game " + packet.gameID + " v" + packet.gameVersion + ", Facebook id " + packet.faceBookID
						+ ", idfa " + packet.idfa + ")");
			}
		}
	}

	// What the Unity scripts set on the activity: the player, and a purchase of item 2 ("BUCKS 480")
	static void setPlayer(UnityPlayerNativeActivity activity, int userIndex) {
		activity.userIndex = userIndex;
		activity.gameVersion = 12;
		activity.gameID = 3;
		activity.faceBookID = "fb-" + userIndex;
		activity.idfa = "idfa-" + userIndex;
		activity.purchaseItem = 2;
		activity.purData = "{\"orderId\":\"order-" + userIndex + "\",\"productId\":\"bucks_480\"}";
		activity.purLen = activity.purData.length();
		activity.signData = "c2lnbmF0dXJl";
		activity.signLen = activity.signData.length();
	}

	// A report as the Unity scripts run it: connect, then wait for PacketResult
	static New_NetworkMgr report(Context context, int kind) throws InterruptedException {
		New_NetworkMgr manager = new New_NetworkMgr(context);
		manager.nNetKind = kind;
		New_NetworkMgr.PacketResult = false;
		manager.connect();
		for (int i = 0; i < 100 && !New_NetworkMgr.PacketResult; i++) {
			Thread.sleep(100);
		}
		return manager;
	}

	// What the Unity scripts send to schedule (or, with time <= 0 or a blank msg, cancel) one
	static void scheduleNotification(Context context, int id, int time, String msg) {
		context.sendBroadcast(new Intent(context, AlarmBroadCastReceiver.class)
				.putExtra("id", id).putExtra("time", time).putExtra("msg", msg));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// What Android does when the alarm goes off: AlarmManager sends its PendingIntent with a fill-in
	// intent, the manifest delivers that broadcast to AlarmNotiReceiver, which starts NotiManager;
	// the service then runs on that intent.
	static Notification fireAlarm(Application app, ScheduledAlarm alarm, int id) throws Exception {
		alarm.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotiManager.class, started).create().get().onHandleIntent(started);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}
}
