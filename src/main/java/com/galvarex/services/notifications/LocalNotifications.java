package com.galvarex.services.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles local notifications on the device.
 */
public class LocalNotifications {
	private static final String UNITY_OBJECT = "LocalNotifications";
	private static final String TAG = "UnityLocalNotifications";
	
	private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
	
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;
	private HashSet<Integer> pendingNotifications;
	
	public boolean Initialise()
	{
		// Init Pending List
		pendingNotifications = new HashSet<Integer>();

		// Retrieve device Alarm and Notification Managers
		alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Initialise must succeed before the other methods do anything, since each of them returns
		// early on null managers.
		return (alarmManager != null) && (notificationManager != null);
	}
	
	
	/**
	 * This method cancels a scheduled notification
	 * @param notificationId id the notification was scheduled with
	 */
	public void CancelNotification(int notificationId)
	{
		if (alarmManager == null || notificationManager == null)
			return;
		
		// Retrieve pending intent
		Context c = UnityPlayer.currentActivity.getApplicationContext();
		// The URI data set below is what makes PendingIntents for different ids distinct, because
		// intent filter matching ignores extras.
		Intent notificationIntent = new Intent(c, NotificationReceiver.class);
		
		// Remove from Pending List
		pendingNotifications.remove(notificationId);
		
		// cancel any pending notification
		Uri data = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
		notificationIntent.setData(data);
		
		// FLAG_NO_CREATE only looks up an existing alarm and returns null if none is scheduled for
		// this id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null)
		{
			alarmManager.cancel(pendingIntent);
			Log.d(TAG, "Canceled Nofitification " + notificationId);
		}
		
		// clear notification
		notificationManager.cancel("local_notification", notificationId);
	}
	
	/**
	 * This method cancels ALL pending notifications.
	 */
	public void CancelAllNotifications()
	{
		if (alarmManager == null || notificationManager == null)
			return;
		
		// Retrieve pending intent
		Context c = UnityPlayer.currentActivity.getApplicationContext();
		Intent notificationIntent = new Intent(c, NotificationReceiver.class);
		
		// Cancel any pending notifications
		int canceledCount = 0;
		// Only ids scheduled during this instance's lifetime are cancelled; the set isn't
		// persisted.
		for (Integer id : pendingNotifications)
		{
			// Build Uri
			notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + id));
			
			// Get the intent
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null)
			{
				alarmManager.cancel(pendingIntent);
				canceledCount++;
			}
			
			// clear notification
			notificationManager.cancel("local_notification", id);
		}
		
		// Clear all
		pendingNotifications.clear();
		
		Log.d(TAG, "Canceled " + canceledCount + " Notifications");
	}
	
	/**
	 * This method schedules a local notification to display on the device.
	 * @param notificationId notification id which must be unique so it can be cancelled later
	 * @param title title of the notification
	 * @param alertBody message to display in scroll list
	 * @param fireDate utc date in milliseconds to fire the notification
	 * @param badgeNumber badge number to display if supported
	 * @param deepLink optional deep link to open when the notification is tapped
	 */
	public void ScheduleNotification(int notificationId, String title, String alertBody, long fireDate, 
			int badgeNumber, String deepLink)
	{
		// If Managers dont exist then the init has failed
		if (alarmManager == null || notificationManager == null)
			return;

		// create intent
		Intent notificationIntent = CreateNotificationIntent(notificationId);
		try
		{
			JSONObject payload = new JSONObject();
			payload.put(NotificationIntentService.TITLE_KEY, title);
			payload.put(NotificationIntentService.MESSAGE_KEY, alertBody);
			payload.put(NotificationIntentService.NOTIFICATION_ID_KEY, notificationId);
			payload.put(NotificationIntentService.BADGE_NUMBER_KEY, badgeNumber);

			// deep link is optional
			if (deepLink != null)
				payload.put(NotificationIntentService.DEEP_LINK_KEY, deepLink); 

			// The payload travels as a JSON string in the extra that the service reads back.
			notificationIntent.putExtra(NotificationIntentService.NOTIFICATION_PAYLOAD_EXTRA, payload.toString());
		}
		catch(JSONException e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
			return;
		}

		// Retrieve pending intent
		Context c = UnityPlayer.currentActivity.getApplicationContext();
		// FLAG_UPDATE_CURRENT makes rescheduling the same id replace the earlier extras and alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// store pending notification
		pendingNotifications.add(notificationId);

		// schedule
		alarmManager.set(AlarmManager.RTC, fireDate, pendingIntent);

		Log.d(TAG, "Scheduled Notification " + notificationId + ": " + title);
	}
	
	// Create base notification intent
	private Intent CreateNotificationIntent(int notificationId)
	{
		// create intent
		Context c = UnityPlayer.currentActivity.getApplicationContext();
		Intent notificationIntent = new Intent(c, NotificationReceiver.class);
		
		// add a local notification flag and bundle notification id in as uri so we can cancel later
		Uri data = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
		notificationIntent.setData(data);
		// This flag is what routes the intent down the local branch in the service.
		notificationIntent.putExtra(NotificationIntentService.LOCAL_NOTIFICATION_EXTRA, true);
		
		return notificationIntent;
	}
}
