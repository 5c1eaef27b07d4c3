/*
 * Checks the notification path from both ends: Example.scheduleNotification delivers the broadcast
 * that sets an RTC_WAKEUP alarm, and Example.fireAlarm sends that alarm's PendingIntent on to
 * NotiManager. Results are read through Robolectric's shadows of AlarmManager, the pending
 * intents, the notification and PowerManager.
 */
package com.nordanix.realfishing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

// Local notifications, driven by broadcasts as the Unity scripts and Android send them (see Example)
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Robolectric gives each test a fresh application, so each test starts with no scheduled
	 * alarms.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Test
	public void broadcastSetsAnAlarmThatCarriesIdAndMessage() {
		long now = System.currentTimeMillis();
		Example.scheduleNotification(app, 3, 120, "Come back");

		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		// A time of 120 s gives a trigger 120000 ms after now; the 5 s of slack covers the gap
		// between reading now and the receiver reading the clock.
		assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - now - 120000) < 5000);
		Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
		// The alarm targets AlarmNotiReceiver rather than the receiver that scheduled it, and
		// carries id and msg on to the notification.
		assertEquals(AlarmNotiReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("id", 0));
		assertEquals("Come back", intent.getStringExtra("msg"));
	}

	@Test
	public void eachIdKeepsItsOwnAlarmWithItsLatestMessage() {
		Example.scheduleNotification(app, 3, 120, "Come back");
		Example.scheduleNotification(app, 4, 60, "Boat is ready");
		// Id 3 again: its new alarm replaces the earlier one, so two alarms remain, and id 3 holds
		// the newest message.
		Example.scheduleNotification(app, 3, 120, "Fish are biting");

		Map<Integer, String> messages = new HashMap<>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			messages.put(intent.getIntExtra("id", 0), intent.getStringExtra("msg"));
		}
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertEquals(Map.of(3, "Fish are biting", 4, "Boat is ready"), messages);
	}

	@Test
	public void zeroTimeOrBlankMessageCancelsThePendingAlarm() {
		Example.scheduleNotification(app, 3, 120, "Come back");
		// Time 0 cancels the id's pending alarm; a message of only spaces does the same.
		Example.scheduleNotification(app, 3, 0, "Come back");
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		Example.scheduleNotification(app, 3, 120, "Come back");
		Example.scheduleNotification(app, 3, 120, "  ");
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void firedAlarmPostsTheNotificationAndReleasesTheWakeLock() throws Exception {
		Example.scheduleNotification(app, 5, 60, "Fish are biting");
		Notification notification = Example.fireAlarm(app, shadowOf(am).peekNextScheduledAlarm(), 5);

		assertNotNull(notification);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Fish are biting", shadowOf(notification).getContentText());
		// contentIntent may hold several intents; the last one must open
		// UnityPlayerNativeActivity.
		Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(UnityPlayerNativeActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(wakeLock);
		// A wake lock was created while the alarm was handled and is no longer held once handling
		// ends.
		assertFalse(wakeLock.isHeld());
	}
}
