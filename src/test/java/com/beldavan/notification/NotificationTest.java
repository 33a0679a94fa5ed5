/*
 * Checks the notification scheduler under Robolectric. Each schedule call should leave one
 * AlarmManager alarm at the given trigger time, and its intent should carry the id plus extras
 * whose keys end in that id. Firing the alarms should post one notification per id with its own
 * texts. Before each test a fresh activity becomes UnityPlayer.currentActivity, and it is cleared
 * after. fireAll plays the alarm clock's part. The tests also cover cancelling one alarm, one
 * posted notification, or all of them, and check that the public calls do nothing while
 * currentActivity is null.
 */
package com.beldavan.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private Activity activity;
	private AlarmManager am;
	private NotificationManager nm;
	/**
	 * JUnit builds a new NotificationTest for each test method, so each test gets its own
	 * Notification.
	 */
	private final Notification notification = new Notification();

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown()
	{
		// currentActivity is static, so clearing it keeps one test's activity from reaching the
		// next test.
		UnityPlayer.currentActivity = null;
	}

	private void fireAll() throws Exception
	{
		// Sends each alarm's PendingIntent without removing the alarm. Idling the main looper
		// afterwards lets the queued work post the notifications.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
		{
			alarm.operation.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scheduleSetsAlarmAtTimeWithExtrasKeyedById()
	{
		// The arguments are id 5, ticker, title, text, the shown time 1000 and the trigger time
		// 99000. The extra keys end in the id, so the title and time are read from
		// notification_title_5 and notification_when_5.
		notification.setNotificationSchedule(5, "tick", "Title", "Text", 1000L, 99000L);

		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(99000L, alarm.getTriggerAtMs());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(5, intent.getIntExtra("notification_id", 0));
		assertEquals("Title", intent.getStringExtra("notification_title_5"));
		assertEquals(1000L, intent.getLongExtra("notification_when_5", 0));
	}

	@Test
	public void firedAlarmsPostEachNotificationWithItsOwnTexts() throws Exception
	{
		// The shown times 1111 and 2222 equal 1111 times the id, which the loop below checks as
		// 1111L * id.
		notification.setNotificationSchedule(1, "tick1", "Title1", "Text1", 1111L, 5000L);
		notification.setNotificationSchedule(2, "tick2", "Title2", "Text2", 2222L, 6000L);
		fireAll();

		for (int id = 1; id <= 2; id++)
		{
			android.app.Notification n = shadowOf(nm).getNotification(id);
			ShadowNotification shadow = shadowOf(n);
			assertEquals("tick" + id, n.tickerText.toString());
			assertEquals("Title" + id, shadow.getContentTitle().toString());
			assertEquals("Text" + id, shadow.getContentText().toString());
			assertEquals(1111L * id, n.when);
			// Each posted notification must auto-cancel when tapped and open UnityPlayerActivity.
			assertTrue((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals("com.unity3d.player.UnityPlayerActivity",
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void cancelScheduleRemovesOnlyThatAlarm() throws Exception
	{
		notification.setNotificationSchedule(1, "t", "Title1", "Text1", 0L, 5000L);
		notification.setNotificationSchedule(2, "t", "Title2", "Text2", 0L, 6000L);
		// Only alarm 1 is cancelled, leaving one pending alarm. Firing then posts notification 2
		// and never 1.
		notification.cancelNotificationSchedule(1);

		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		fireAll();
		assertNull(shadowOf(nm).getNotification(1));
		assertNotNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void cancelNotificationRemovesOneAndCancelAllTheRest() throws Exception
	{
		notification.setNotificationSchedule(1, "t", "Title1", "Text1", 0L, 5000L);
		notification.setNotificationSchedule(2, "t", "Title2", "Text2", 0L, 6000L);
		notification.setNotificationSchedule(3, "t", "Title3", "Text3", 0L, 7000L);
		fireAll();

		// With 3 notifications posted, cancelling id 2 leaves 2. cancelNotificationAll then
		// removes ids 1 and 3.
		notification.cancelNotification(2);
		assertNull(shadowOf(nm).getNotification(2));
		assertEquals(2, shadowOf(nm).size());

		notification.cancelNotificationAll();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void publicCallsDoNothingWithoutUnityActivity()
	{
		// Overrides setUp so all four calls run with no Unity activity. The test passes only if no
		// alarm is scheduled and nothing throws.
		UnityPlayer.currentActivity = null;
		notification.setNotificationSchedule(1, "t", "Title", "Text", 0L, 5000L);
		notification.cancelNotificationSchedule(1);
		notification.cancelNotification(1);
		notification.cancelNotificationAll();

		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}
}
