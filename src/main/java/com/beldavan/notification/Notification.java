/*
 * Schedules, shows and cancels local notifications for a Unity app. setNotificationSchedule packs
 * the notification text into a broadcast Intent aimed at this same class and hands it to
 * AlarmManager. When the alarm fires, onReceive unpacks that Intent, builds an Intent that
 * relaunches the Unity main activity named in the manifest meta-data, and setNotification posts
 * the notification. The integer id ties the steps together: it keys the extras, the Intent type,
 * the PendingIntent request code and the posted notification, so the cancel methods must be given
 * the id used when scheduling. The public methods run their work on the UI thread of
 * UnityPlayer.currentActivity and do nothing when it is null.
 */
package com.beldavan.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Notification extends BroadcastReceiver
{	
	/**
	 * Both icons are looked up as resources named small and large in res/raw; setNotification
	 * falls back to the application icon when they are not usable.
	 */
	private static final String ICON_DIRECTORY = "raw";
	private static final String SMALL_ICON_NAME = "small";
	private static final String LARGE_ICON_NAME = "large";
	
	/**
	 * Extra key for the id itself; the keys below get the id appended, so for id 3 the title
	 * travels under notification_title_3.
	 */
	private static final String ID = "notification_id";
	private static final String TICKER = "notification_ticker_";
	private static final String TITLE = "notification_title_";
	private static final String TEXT = "notification_text_";
	private static final String WHEN = "notification_when_";
	private static final String TYPE = "notification_type_";

	/**
	 * when is the timestamp shown on the notification, while time is the wall-clock moment in
	 * milliseconds at which the alarm fires; the two are independent. Failures are only logged, so
	 * the caller gets no sign that scheduling failed.
	 */
	public void setNotificationSchedule(int id, String ticker, String title, String text, long when, long time)
	{
		if(UnityPlayer.currentActivity != null)
		{
			try
			{
				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run() {
						try
						{
							// Checked again because the activity may have gone away between
							// posting the Runnable and running it.
							if(UnityPlayer.currentActivity != null)
							{
								Log.d("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule");
								
								//////////////////////////////////////////////////////////////////////////////////////////////////
								// 基本設定
								//////////////////////////////////////////////////////////////////////////////////////////////////
								// Broadcast Intent の生成
								Intent intent = new Intent(UnityPlayer.currentActivity, Notification.class);
								intent.putExtra(ID, id);
								intent.putExtra(TICKER + id, ticker);
								intent.putExtra(TITLE + id, title);
								intent.putExtra(TEXT + id, text);
								// Intent matching ignores extras, so the type set next is what
								// makes Intents for different ids unequal. With
								// FLAG_CANCEL_CURRENT, scheduling the same id again cancels the
								// earlier PendingIntent for that id, so only the newest alarm and
								// extras remain. AlarmManager.RTC fires at wall-clock time without
								// waking a sleeping device.
								intent.putExtra(WHEN + id, when);
								
								// この Intent を識別するための type（他の Intent と重複を避けるため）
								intent.setType(TYPE + id);

								// Broadcast Intent の配信者となる PendingIntent の生成
								PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

								//////////////////////////////////////////////////////////////////////////////////////////////////
								// AlarmManager 関連
								//////////////////////////////////////////////////////////////////////////////////////////////////
								// AlarmManager の取得
								AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
								// AlarmManager に対して通知予約
								am.set(AlarmManager.RTC, time, pendingIntent);
							}
						}
						catch(Exception e)
						{
							Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
						}
					}
				});
			}
			catch(Exception e)
			{
				Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 受信したとき
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.d("NotificationManager.onReceive", "NotificationManager.onReceive");
			
			// 値の取得
			Bundle b = intent.getExtras();
			
			// The id is read first because it is needed to build the keys of the other extras.
			int id = b.getInt(ID);
			
			// メタ情報の取得
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appliInfo != null)
			{
				// メタ情報から unity のメインアクティビティを取得
				String mainActivityName = appliInfo.metaData.getString("unity_main_activity");
				// Without a non-empty unity_main_activity meta-data entry no notification is
				// posted; a missing meta-data bundle throws and is caught below.
				if (mainActivityName != null && mainActivityName.length() > 0)
				{
					// ランチャーからアプリを起動するIntentの生成
		            Intent launchIntent = new Intent();
		            launchIntent.setAction(Intent.ACTION_MAIN);
		            ComponentName cn = new ComponentName(context.getPackageName(), mainActivityName);
		            launchIntent.setComponent(cn);
		            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		            // NEW_TASK is needed to start an activity from a receiver's Context; together
		            // with ACTION_MAIN and CATEGORY_LAUNCHER, RESET_TASK_IF_NEEDED makes a tap
		            // behave like opening the app from its launcher icon.
		            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		            setNotification(
		            		context, launchIntent,
		            		id, b.getString(TICKER + id), b.getString(TITLE + id), b.getString(TEXT + id), b.getLong(WHEN + id));
				}
			}
		}
		catch(Exception e)
		{
			Log.e("NotificationManager.onReceive", "NotificationManager.onReceive: error");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 通知
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private void setNotification(Context context, Intent intent, int id, String ticker, String title, String text, long when) {
		
		// Posts the notification at once under id, replacing any notification already shown with
		// that id. The PendingIntent uses id as request code with flags 0, so an existing matching
		// PendingIntent is reused rather than updated.
		try {
			Log.d("NotificationManager.setNotification",
					"NotificationManager.setNotification");

			// 通知から起動するIntentの生成
			PendingIntent pi = PendingIntent.getActivity(context, id, intent, 0);

			// 通知のアイコンを取得
			int smallIconResourceId = 0;
			int largeIconResourceId = 0;
			Bitmap largeIcon = null;
			boolean rawSuccess = false;

			// getIdentifier returns 0 when no resource of that name exists, which is why the test
			// below uses > 0.
			smallIconResourceId = context.getResources().getIdentifier(SMALL_ICON_NAME, ICON_DIRECTORY, context.getPackageName());
			largeIconResourceId = context.getResources().getIdentifier(LARGE_ICON_NAME, ICON_DIRECTORY, context.getPackageName());
			// The raw icons are used only as a pair: both must exist and the large one must decode
			// to a Bitmap.
			if(smallIconResourceId > 0 && largeIconResourceId > 0)
			{
				largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResourceId);
				if(largeIcon != null)
				{
					rawSuccess = true;
				}
				else
				{
					rawSuccess = false;
				}
			}

			// Fallback: the application icon serves as the small icon and is decoded again as the
			// large bitmap.
			if(!rawSuccess)
			{
				PackageManager  pm = context.getPackageManager();
				ApplicationInfo applicationInfo;

				//アプリ情報の取得
				try
				{
					applicationInfo = pm.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
					// Returning here posts nothing.
					return ;
				}

				smallIconResourceId = applicationInfo.icon;
				largeIcon = BitmapFactory.decodeResource(context.getResources(), smallIconResourceId);
			}

			// ビルダーの生成
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(pi); // 通知からIntentの設定
			builder.setTicker(ticker);// Tickerの設定
			builder.setSmallIcon(smallIconResourceId);// 小さなアイコン
			builder.setContentTitle(title); // タイトルの設定
			builder.setContentText(text); // ContentTextの設定
			builder.setLargeIcon(largeIcon); // 大きなアイコン
			builder.setWhen(when); // 通知の時刻
			// DEFAULT_ALL turns on the default sound, vibration and lights.
			builder.setDefaults(android.app.Notification.DEFAULT_ALL); // サウンド・バイブ・LEDの設定
			builder.setAutoCancel(true); // 通知をクリックした場合、通知バーから対象のViewを消去

			// 通知マネージャーの取得
			NotificationManager nm = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 通知Viewの生成
			android.app.Notification n = builder.build();
			// 通知の実行
			nm.notify(id, n);
		}
		catch(Exception e)
		{
			Log.e("NotificationManager.setNotification", "NotificationManager.setNotification : error");
		}
	}

	/**
	 * Removes every notification this app is showing. Alarms already scheduled stay in place and
	 * will still post later.
	 */
	public void cancelNotificationAll()
	{
		if(UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Log.d("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll");

						NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
						if(nm != null)
						{
							nm.cancelAll();
						}
					}
					catch(Exception e)
					{
						Log.e("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll : error");
					}
				}
			});
		}
	}

	/**
	 * Removes only the shown notification with this id; its scheduled alarm, if any, stays active.
	 */
	public void cancelNotification(final int id)
	{
		if(UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Log.d("Notification.cancelNotification:", "Notification.cancelNotification");

						NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
						if(nm != null)
						{
							nm.cancel(id);
						}
					}
					catch(Exception e)
					{
						Log.e("Notification.cancelNotification:", "Notification.cancelNotification : error");
					}
				}
			});
		}
	}

	/**
	 * Stops a scheduled notification before it fires. The Intent repeats the component, type and
	 * request code used in setNotificationSchedule, and extras play no part in matching. The
	 * resulting PendingIntent therefore equals the scheduled one, which am.cancel removes before
	 * pi.cancel invalidates it. A notification already shown is not removed.
	 */
	public void cancelNotificationSchedule(final int id)
	{
		if(UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Log.d("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule");

						// AlarmManager の取得
						AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
						// 予約時と同じ条件の Intent を生成
						Intent intent = new Intent(UnityPlayer.currentActivity, Notification.class);
						intent.setType(TYPE + id);
						// Broadcast Intent の配信者となる PendingIntent の生成
						PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, 0);
						// alam の登録を解除
						am.cancel(pi);

						// pi の解除
						pi.cancel();
					}
					catch(Exception e)
					{
						Log.e("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule : error");
					}
				}
			});
		}
	}
}
