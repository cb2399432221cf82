/*
 * Turns an incoming cloud message, or a broadcast carrying a "local_notification" extra, into a
 * status-bar notification. Defaults come from this receiver's manifest meta-data, and the JSON in
 * the "msg" extra overrides them. The result is posted under its notification id. Any exception is
 * printed, and then nothing is posted.
 */
package com.galvarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MabPushNotificationReceiver extends BroadcastReceiver
{
	public static final int NOTIFICATION_ID = 1;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		
		String messageType = gcm.getMessageType(intent);
		// Other cloud message types are ignored unless the intent is marked as a local
		// notification.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) || intent.hasExtra("local_notification"))
		{
			try
			{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				String canonical_name = getClass().getCanonicalName();
				ComponentName cn = new ComponentName(context, canonical_name);
				PackageManager pm = context.getPackageManager();
				// Reading meta-data needs the receiver's own component entry. A missing entry
				// throws NameNotFoundException, which is caught below.
				ActivityInfo ai = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
				
				Bundle metadata = ai.metaData;
				
				String activity = "";
				String icon_small = null;
				String icon_large = null;
				String badgeNumber = "";
				int notificationId = NOTIFICATION_ID;
				int defaultFlags = Notification.DEFAULT_LIGHTS;
				boolean autoCancel = true;
				
				// The receiver's manifest meta-data gives the default activity and icons
				activity = metadata.getString("activity");
				
				if (metadata.containsKey("small_icon"))
					icon_small = metadata.getString("small_icon");
				if (metadata.containsKey("large_icon"))
					icon_large = metadata.getString("large_icon");
				
				// The payload must be a JSON object string in which "title" and "message" are
				// required, because getString throws when they are absent; every other key is
				// optional. Example: {"icon":"p:drawable/a","small_icon":"p:drawable/b"} gives
				// small icon b and large icon a, because the specific keys are applied after
				// "icon".
				String message = intent.getExtras().getString("msg");
				
				JSONObject obj = new JSONObject(message);
				if (obj.has("activity"))
					activity =	obj.getString("activity");
				if (obj.has("icon"))
					icon_small = icon_large = obj.getString("icon");
				if (obj.has("small_icon"))
					icon_small = obj.getString("small_icon");
				if (obj.has("large_icon"))
					icon_large = obj.getString("large_icon");
				if (obj.has("defaults"))
					defaultFlags = obj.getInt("defaults");
				if (obj.has("auto_clear"))
					autoCancel = obj.getBoolean("auto_clear");
				if (obj.has("notification_id"))
					notificationId = obj.getInt("notification_id");
				if (obj.has("badge_number"))
					badgeNumber = obj.getString("badge_number");
				
				String title = obj.getString("title");
				String text_message = obj.getString("message");
				
				Intent launchIntent = null;
				try
				{
					// The activity name must be a fully qualified class. If it cannot be loaded,
					// the app's launcher intent is used instead.
					Class<?> activityClass = Class.forName(activity);
					launchIntent = new Intent(context, activityClass);
				}
				catch (ClassNotFoundException e)
				{
					MabLog.msg("Failed to find class for activity: " + activity + ", using getLaunchIntentForPackage instead");
					launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
				}
				
				int requestID = 0;
				PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, launchIntent, 0);
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setAutoCancel(autoCancel)
				.setDefaults(defaultFlags)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text_message))
				.setContentText(text_message)
				.setContentInfo(badgeNumber)
				.setContentIntent(contentIntent);
				
				if (icon_small != null && !icon_small.isEmpty())
				{
					// With no type or package given, getIdentifier needs a full
					// "package:type/name" string and yields 0 when nothing matches.
					int resourceID = context.getResources().getIdentifier(icon_small, null, null);
					mBuilder.setSmallIcon(resourceID);
				}
				else
				{
					MabLog.msg("A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
				}
				
				if (icon_large != null && !icon_large.isEmpty())
				{
					int largeIconID = context.getResources().getIdentifier(icon_large, null, null);
					if (largeIconID != 0)
					{
						Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIconID);
						mBuilder.setLargeIcon(icon);
					}
				}
				
				if (obj.has("sound"))
				{
					mBuilder.setSound(new Uri.Builder().scheme("android.resource").authority(context.getPackageName()).path("raw/" + obj.getString("sound")).build());
				}
				
				// Posting with an id already in use replaces that notification, so payloads
				// sharing a "notification_id" overwrite one another. Payloads without that key all
				// use 1.
				notificationManager.notify(notificationId, mBuilder.build());
				
				this.setResultCode(Activity.RESULT_OK);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
