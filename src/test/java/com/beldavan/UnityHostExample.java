/*
 * Drives the plug-in the way a Unity game would: a Robolectric activity becomes
 * UnityPlayer.currentActivity, the notification, URL and referrer entry points are exercised, and
 * their effects are read back from Robolectric's shadows and printed. The main looper is idled
 * wherever sent intents or broadcasts must run before results are read. The URL part needs its
 * steps in order: open starts an intent from the player, that intent builds the bridge activity,
 * and only then can a result be fed to the bridge.
 */
package com.beldavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.beldavan.notification.Notification;
import com.beldavan.utility.UrlScheme;
import com.beldavan.utility.UserData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does what Unity does for the plug-in (its player activity becomes currentActivity,
 * its scripts call the public methods), under Robolectric in place of Android, and prints what
 * comes back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception
	{
		// setup() takes the activity through create, start and resume, so it acts like a running
		// player. Without the next assignment the plug-in's calls do nothing, as NotificationTest
		// and UrlSchemeTest check.
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = player;
		AlarmManager am = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notifications: schedule two, let their alarms fire, then cancel.
		Notification notification = new Notification();
		// Each schedule passes now as the time shown on the notification, and a trigger time 60 or
		// 120 seconds later, in milliseconds.
		long now = System.currentTimeMillis();
		notification.setNotificationSchedule(1, "Energy full", "Energy", "Your energy is full again.", now, now + 60000);
		notification.setNotificationSchedule(2, "Daily bonus", "Bonus", "Your daily bonus is waiting.", now, now + 120000);
		// Prints 2, one pending alarm per scheduled id.
		System.out.println("alarms scheduled: " + shadowOf(am).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm;
		// getNextScheduledAlarm removes the alarm it returns, so the loop ends once every pending
		// alarm has been sent. send() delivers the saved PendingIntent as if the alarm had fired.
		while ((alarm = shadowOf(am).getNextScheduledAlarm()) != null)
		{
			alarm.operation.send();
		}
		// Runs the work the sends queued on the main thread; until then nothing has been posted.
		shadowOf(Looper.getMainLooper()).idle();
		for (StatusBarNotification posted : nm.getActiveNotifications())
		{
			android.app.Notification n = posted.getNotification();
			// Title and text come from the notification extras; the class a tap would start comes
			// from the content intent's saved Intent.
			System.out.println("posted " + posted.getId() + ": " + n.extras.getString(android.app.Notification.EXTRA_TITLE)
					+ " / " + n.extras.getString(android.app.Notification.EXTRA_TEXT)
					+ ", tap starts " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// Id 3 is cancelled before it fires. The loop already used up alarms 1 and 2, so the
		// pending count printed is 0.
		notification.setNotificationSchedule(3, "Later", "Later", "Not yet.", now, now + 180000);
		notification.cancelNotificationSchedule(3);
		System.out.println("after cancelNotificationSchedule(3), alarms pending: " + shadowOf(am).getScheduledAlarms().size());
		// With 2 notifications shown, cancelling id 1 leaves 1, and cancelNotificationAll leaves
		// 0.
		notification.cancelNotification(1);
		System.out.println("after cancelNotification(1), shown: " + nm.getActiveNotifications().length);
		notification.cancelNotificationAll();
		System.out.println("after cancelNotificationAll(), shown: " + nm.getActiveNotifications().length);

		// Open a URL and report the result back to a game object.
		UrlScheme.open("https://example.com/event", "EventManager", "OnUrlClosed");
		// open does not view the URL itself; it starts an intent from the player. Building
		// UrlScheme from that intent runs the bridge, which starts the viewer for a result.
		Intent started = shadowOf(player).getNextStartedActivity();
		UrlScheme bridge = Robolectric.buildActivity(UrlScheme.class, started).setup().get();
		Intent viewer = shadowOf(bridge).getNextStartedActivityForResult().intent;
		System.out.println("UrlScheme views " + viewer.getData());
		// Handing a result back to the bridge makes it send the result code through
		// UnitySendMessage, which logs under the tag Unity, and then finish.
		shadowOf(bridge).receiveResult(viewer, Activity.RESULT_OK, null);
		System.out.println("Unity received: " + ShadowLog.getLogsForTag("Unity").get(0).msg + ", bridge finished: " + bridge.isFinishing());

		// The URL the game was launched with.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://invite?code=ABC"));
		// An activity launched with a VIEW intent acts as a game opened from a link.
		Activity launched = Robolectric.buildActivity(Activity.class, launch).setup().get();
		// Both calls below read the launch intent of the current Unity activity, so
		// currentActivity must point at the new activity and not at the player.
		UnityPlayer.currentActivity = launched;
		System.out.println("getUrlName(): " + UrlScheme.getUrlName());
		UrlScheme.openUri();
		System.out.println("openUri() started: " + shadowOf(launched).getNextStartedActivity());

		// The install referrer.
		player.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3D7%26utm_medium%3Dbanner"));
		// The referrer broadcast runs only once the looper is idled. The value arrives
		// percent-encoded, and only the utm_source value, 7, is expected in the file.
		shadowOf(Looper.getMainLooper()).idle();
		// The directory string ends in the separator, so the file name is appended directly.
		System.out.println("Referrer.txt: " + new String(Files.readAllBytes(Paths.get(UserData.getSaveStorageDirectory(player) + "Referrer.txt")), "UTF-8"));
	}
}
