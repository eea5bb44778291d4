/*
 * Robolectric tests of the push paths: local pushes scheduled on AlarmManager and posted when the
 * alarm fires, day and night flags kept in the "Maze" preferences and in static MainActivity
 * fields, and remote messages from MyFirebaseMessagingService or GCMIntentService. setUp enables
 * both flags, so posting is allowed unless a test turns it off. Notifications are read from the
 * manager's shadow by id, with the fttbar and alert keys becoming title and text.
 */
package com.garronix.relic.kr.aos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	private final SharedPreferences maze = app.getSharedPreferences("Maze", Context.MODE_PRIVATE);
	private MainActivity activity;

	/** Moves the default time zone so that the current hour is the given one. */
	private static void atHour(int hour) {
		// At UTC hour 3, atHour(9) sets an offset of 6 × 3600000 = 21600000 ms, so local time
		// reads 9; a target below the UTC hour gives a negative offset.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
	}

	private static void assertPosted(Notification n, String title, String text) {
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(MainActivity.class);
		activity.SetPushState(true, true);
	}

	@Test
	public void localPushIsScheduledPostedAndCancelled() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long before = System.currentTimeMillis();
		// Push id 7 with a delay of 60 gives a trigger 60000 ms after the call, which the bounds
		// below bracket.
		activity.SetLocalPush(7, "Stamina", "Full again", 60);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

		alarms.fireAlarm(alarm);
		// Idling the main looper after firing lets the broadcast be handled before the
		// notification is looked up by id 7.
		ShadowLooper.idleMainLooper();
		assertPosted(notifications.getNotification(7), "Stamina", "Full again");

		activity.SetLocalPush(8, "Raid", "Starts", 60);
		activity.CancelLocalPush(7);
		// Cancelling 7 leaves only the alarm for 8, identified by the LocalPushID extra of its
		// saved intent.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("LocalPushID", 0));

		activity.SetPushState(false, false);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// With both flags off, firing 8 posts nothing, so the count stays at the one notification
		// from 7.
		assertEquals(1, notifications.size());
	}

	@Test
	public void pushStateFollowsDayAndNightWindows() {
		activity.SetDayTimePushState(false);
		activity.SetNightTimePushState(true);
		assertFalse(MainActivity.IsDayTimePushAllow);
		assertFalse(maze.getBoolean("PushDay", true));
		assertTrue(maze.getBoolean("PushNight", false));
		// With only night allowed, hour 9 is refused while 20 and 8 are allowed; after the switch
		// below, 8 is refused and 19 allowed, so 9 and 19 count as day and 20 and 8 as night.
		atHour(9);
		assertFalse(MainActivity.GetPushState());
		atHour(20);
		assertTrue(MainActivity.GetPushState());
		atHour(8);
		assertTrue(MainActivity.GetPushState());

		activity.SetPushState(true, false);
		assertFalse(maze.getBoolean("PushNight", true));
		assertFalse(MainActivity.GetPushState());
		atHour(19);
		assertTrue(MainActivity.GetPushState());
	}

	@Test
	public void firebaseMessageIsPostedWhenStoredFlagsAllow() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		Bundle data = new Bundle();
		data.putString("fttbar", "Relic");
		data.putString("alert", "A new season begins");
		data.putString("from", "sender");
		service.onMessageReceived(new RemoteMessage(data));
		Notification n = notifications.getNotification(0);
		assertPosted(n, "Relic", "A new season begins");
		assertEquals("default_channel_id", n.getChannelId());

		app.getSystemService(NotificationManager.class).cancelAll();
		// commit writes at once, so with PushDay and PushNight gone the next message is dropped
		// and nothing is posted.
		maze.edit().clear().commit();
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals(0, notifications.size());
	}

	@Test
	public void gcmRegistrationAndMessage() {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1");
		// create builds the service and handleIntent runs onHandleIntent directly on the test
		// thread.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		// TokenId is static, so the registration id stays visible to later tests in the same run.
		assertEquals("token-1", MainActivity.TokenId);

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("fttbar", "Relic").putExtra("alert", "Gift arrived");
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		assertPosted(notifications.getNotification(0), "Relic", "Gift arrived");
	}
}
