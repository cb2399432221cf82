package com.galvarex.services.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the local notification alarms and GCM pushes and hands them, with a wake lock held, to
 * NotificationIntentService, which releases the lock through completeWakefulIntent when done.
 */
public class NotificationReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// This makes the intent explicit and replaces its original target, so startWakefulService
		// starts the service in this package.
		intent.setComponent(new ComponentName(context.getPackageName(), NotificationIntentService.class.getName()));
		startWakefulService(context, intent);
	}
}
