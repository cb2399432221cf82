package com.galvarex.services.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles sending Notifications to the device. This service checks the type of message and handles
 * the message accordingly.
 * 
 * The service will attempt to load optional Activity, Small Icon and Large Icon values from the AndroidManifest.
 * If these values are specified in the Notification Payload then thats what will be used otherwise
 * the values specified in the AndroidManifest.xml will be used.
 * 
 * Note: that although multiple notifications may reference different icons they must exist as drawable resources.
 */
public class NotificationIntentService extends IntentService 
{
	static final String TAG = "UnityNotificationService";
	// Payload Keys
	static final String TITLE_KEY = "title";
	static final String MESSAGE_KEY = "message";
	static final String SMALL_ICON_KEY = "small_icon";
	static final String BADGE_NUMBER_KEY = "badge_number";
	static final String NOTIFICATION_ID_KEY = "notification_id";
	static final String DEEP_LINK_KEY = "deep_link";
	// GCM and Local Notifications are slightly different so require slightly different handling.
	// Bundled into the payload for GCM and bundled into the Extras for Local Messages there is a msg
	static final String NOTIFICATION_PAYLOAD_EXTRA = "msg";
	// Local Notifications should include an additional bool value in the extras
	static final String LOCAL_NOTIFICATION_EXTRA = "local_notification";

	public NotificationIntentService() {
		super(NotificationIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Assumes the intent always has extras; a null bundle would throw here before the empty
		// check.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Ignore empty messages
		if (!extras.isEmpty()) {
			// local notifications have an extra boolean value so check that first
			if (extras.getBoolean(LOCAL_NOTIFICATION_EXTRA, false)) {
				Log.d(TAG, "Received Local Msg: " + extras.toString());
				// pass the original intent onto sendMessage as we need additional data
				sendNotification(intent);
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
			{
				// ignore send error messages
				Log.d(TAG, "Received Send Error: " + extras.toString());
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
			{
				// ignore deleted messages
				Log.d(TAG, "Received Msg Deleted: " + extras.toString());
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
			{
				Log.d(TAG, "Received Msg: " + extras.toString());
				sendNotification(intent);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		NotificationReceiver.completeWakefulIntent(intent);
	}

	// Post notification of received message.
	private void sendNotification(Intent intent) {	
		
		try
		{
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// get data from any meta-data tags in the AndroidManifest
			ActivityInfo receiver = this.getPackageManager().getReceiverInfo(new ComponentName(this, NotificationReceiver.class.getCanonicalName()), 
					PackageManager.GET_META_DATA);
			Bundle metaData = receiver.metaData;
			// Default activity, used unless the manifest metadata or the payload names another
			// one.
			String activity = "com.galvarex.services.ExtUnityPlayerActivity";
			String largeIcon = null;
			String smallIcon = null;
			if (metaData != null)
			{
				// just incase we don't have the Activity, Small/Large Icon specified in the notification payload
				// we can use the ones specified here instead
				if (metaData.containsKey("activity"))
					activity = metaData.getString("activity");
				// handle the old property icon which is used for both the small and large icon
				if (metaData.containsKey("icon")) {
					// The combined "icon" key is applied first so the specific keys below can
					// override either icon.
					smallIcon = largeIcon = metaData.getString("icon");
				}
				// handle specific properties
				if (metaData.containsKey(SMALL_ICON_KEY))
					smallIcon = metaData.getString(SMALL_ICON_KEY);
				if (metaData.containsKey("large_icon"))
					largeIcon = metaData.getString("large_icon");
			}
			
			// get the message
			String messageString = intent.getExtras().getString(NOTIFICATION_PAYLOAD_EXTRA);
			// Payload values override the manifest metadata, which in turn overrides the defaults
			// above.
			JSONObject msg = new JSONObject(messageString);
			
			// check the payload for the Activity, Small and Large Icon
			if (msg.has("activity"))
				activity = msg.getString("activity");
			// handle the old property icon which is used for both the small and large icon
			if (msg.has("icon")) {
				smallIcon = largeIcon = msg.getString("icon");
			}
			// handle specific properties
			if (msg.has(SMALL_ICON_KEY))
				smallIcon = msg.getString(SMALL_ICON_KEY);
			if (msg.has("large_icon"))
				largeIcon = msg.getString("large_icon");
			
			// any default props
			int defaults = Notification.DEFAULT_LIGHTS;
			if (msg.has("defaults"))
				defaults = msg.getInt("defaults");
			boolean autoCancel = true;
			if (msg.has("auto_clear"))
				autoCancel = msg.getBoolean("auto_clear");
			int notification_id = 1;
			if (msg.has(NOTIFICATION_ID_KEY))
				notification_id = msg.getInt(NOTIFICATION_ID_KEY);
			String badge_number = "";
			if (msg.has(BADGE_NUMBER_KEY))
				badge_number = msg.getString(BADGE_NUMBER_KEY);
			// create deep link
			String deepLink = null;
			if (msg.has(DEEP_LINK_KEY))
				deepLink = msg.getString(DEEP_LINK_KEY);
			
			// retrieve base resource info
			Resources resources = this.getResources();
			String packName = getPackageName();
			
			// Notification Title
			String title = msg.getString(TITLE_KEY);
			// Notification Message
			String text = "";
			if (msg.has(MESSAGE_KEY))
			{
				text = msg.getString(MESSAGE_KEY);
			}
			else if (msg.has("loc"))
			{
				String loc = msg.getString("loc");
				// getIdentifier returns 0 when no string resource has that name.
				int id = resources.getIdentifier(loc, "string", packName);
				// if no localisation has been setup then use the string as is
				if (id == 0)
				{
					text = loc;
				}
				else if (msg.has("loc_args"))
				{
					JSONArray locArgs = msg.getJSONArray("loc_args");
					String[] placeholders = new String[locArgs.length()];
					for (int i = 0 ; i < locArgs.length(); i++)
					{
						placeholders[i] = locArgs.getString(i);
					}
					// Arguments fill the resource's format placeholders in order.
					text = resources.getString(id, placeholders);
				}
				else 
				{
					text = resources.getString(id);
				}
			}						
											
			// create intent for triggering activity
			Intent resultIntent;
			try
			{
				// attempt to create activity class
				Class<?> activityClass = Class.forName(activity);
				resultIntent = new Intent(this, activityClass);
			}
			catch (ClassNotFoundException e)
			{
				// just in case the message fails we dont want to fall over
				Log.d(TAG, "Failed to find class for activity: " + activity + ", using launch intent instead");
				// use launch intent instead
				resultIntent = this.getPackageManager().getLaunchIntentForPackage(packName);
			}
			// Setting data and the VIEW action lets CheckForDeepLink read the link when the
			// activity starts.
			if (deepLink != null && !(deepLink.isEmpty())) {
				Log.d(TAG, "Received notification with deep link: " + deepLink);
				resultIntent.setData(Uri.parse(deepLink));
				resultIntent.setAction(Intent.ACTION_VIEW);
			}
			// Request code 0 with no flags means every notification shares one PendingIntent
			// unless the intents differ.
			PendingIntent pendingResultIntent = PendingIntent.getActivity(this, 0,
					resultIntent, 0);
			
			// build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this)
					.setAutoCancel(autoCancel)
					.setDefaults(defaults)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(text))
					.setContentText(text)
					.setContentInfo(badge_number)
					.setContentIntent(pendingResultIntent);
			// add small/large icons
			if (smallIcon != null && !smallIcon.isEmpty()) 
			{
				// An unknown drawable name gives id 0, which is still passed to setSmallIcon.
				int imgid = resources.getIdentifier(smallIcon, "drawable", packName);
				builder.setSmallIcon(imgid);
			}
			else
			{
				Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
			}
			if (largeIcon != null && !largeIcon.isEmpty())
			{
				int bitMapId = resources.getIdentifier(largeIcon, "drawable", packName);
				// just ignore if it fails as its only an optional icon
				if (bitMapId != 0)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(resources, bitMapId);
					builder.setLargeIcon(bitmap);
				}
			}
			// add sound
			if (msg.has("sound"))
			{
				// sound uri of the raw resource the payload names
				Uri.Builder soundBuilder = new Uri.Builder().scheme("android.resource").authority(packName).path("raw/" + msg.getString("sound"));
				builder.setSound(soundBuilder.build());
			}

			// local and push notifications are posted under different tags
			if (intent.getBooleanExtra(LOCAL_NOTIFICATION_EXTRA, false)) {
				notificationManager.notify("local_notification", notification_id, builder.build());
			} else {
				notificationManager.notify("push", notification_id, builder.build());
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
}
