/*
 * Exercises local alarms, push registration, incoming push messages and the alternate push
 * receiver against Robolectric's shadow services. AsyncTasks go to the paused executor bg, so a
 * test can first ask whether work was queued and only then run it through unity(). That helper
 * also drains the main looper and returns every message logged under the tag Unity so far. Each
 * broadcast that starts NotificationIntentService is followed by runStartedService, which handles
 * the recorded service intent on the test thread, so the resulting notifications can be read from
 * the shadow NotificationManager straight after.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import com.galvarex.services.notifications.LocalNotifications;
import com.galvarex.services.notifications.NotificationIntentService;
import com.galvarex.services.notifications.PushNotifications;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Class name that the notifications' content intents must target.
     */
    private static final String ACT = UnityPlayerGalvaRexActivity.class.getName();
    private UnityPlayerGalvaRexActivity act;
    private ShadowNotificationManager nm;
    /**
     * Holds AsyncTasks until runAll, which makes queued work visible through hasQueuedTasks.
     */
    private final PausedExecutorService bg = new PausedExecutorService();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().get();
        nm = shadowOf(act.getSystemService(NotificationManager.class));
        ShadowPausedAsyncTask.overrideExecutor(bg);
        // Idling and then clearing the log after launch keeps anything the activity's startup
        // logged out of the lists the tests compare.
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
    }

    private void playServices() {
        PackageInfo p = new PackageInfo();
        // Installing a package under this name is what lets Initialise succeed in the push tests;
        // before it, Initialise returns false.
        p.packageName = "com.google.android.gms";
        shadowOf(act.getPackageManager()).installPackage(p);
    }

    private List<String> unity() {
        // The paused tasks run first, so the results they post back to the main looper are
        // delivered by the idle that follows. The log is never cleared here, so each call returns
        // all messages since setUp, not only the new ones.
        bg.runAll();
        ShadowLooper.idleMainLooper();
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) l.add(i.msg);
        return l;
    }

    // Runs the service that NotificationReceiver started, as Android would.
    private void runStartedService() throws Exception {
        ShadowLooper.idleMainLooper();
        // The broadcast receiver ran during the idle above and called startService; the shadow
        // application records that intent instead of starting a service.
        Intent i = shadowOf(act.getApplication()).getNextStartedService();
        NotificationIntentService s = Robolectric.buildService(NotificationIntentService.class, i).create().get();
        // onHandleIntent is not public, so it is looked up as a declared method and opened with
        // setAccessible; create() alone runs only onCreate.
        Method m = NotificationIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, i);
    }

    // Fires the alarm as the system does: the receiver gets a copy of the intent.
    private void fire(ShadowAlarmManager.ScheduledAlarm a) throws Exception {
        // The empty fill-in intent adds no fields, so the receiver sees only what the alarm's own
        // intent carried.
        a.operation.send(act, 0, new Intent());
        runStartedService();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null instead of throwing, so a failed
        // assertion shows what was missing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void localNotificationScheduledFiredAndCancelled() throws Exception {
        LocalNotifications ln = new LocalNotifications();
        assertTrue(ln.Initialise());
        ShadowAlarmManager am = shadowOf(act.getSystemService(AlarmManager.class));
        ln.ScheduleNotification(7, "Title", "Body", 5000L, 3, "galvarex://shop");
        ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
        // The alarm uses wall-clock RTC and takes the 5000 passed in as the absolute trigger time,
        // not as a delay.
        assertEquals(AlarmManager.RTC, a.type);
        assertEquals(5000L, a.triggerAtTime);
        fire(a);
        // The latest wake lock must be released once the alarm has been handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = nm.getNotification("local_notification", 7);
        assertEquals("Title", text(n, Notification.EXTRA_TITLE));
        assertEquals("Body", text(n, Notification.EXTRA_TEXT));
        // The badge number 3 passed to ScheduleNotification shows up as the notification's info
        // text.
        assertEquals("3", text(n, Notification.EXTRA_INFO_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("galvarex://shop", open.getDataString());
        assertEquals(ACT, open.getComponent().getClassName());
        ln.CancelNotification(7);
        assertNull(nm.getNotification("local_notification", 7));
        // Cancelling removes both the shown notification and the pending alarm.
        assertTrue(am.getScheduledAlarms().isEmpty());
        ln.ScheduleNotification(8, "A", "a", 6000L, 0, null);
        ln.ScheduleNotification(9, "B", "b", 7000L, 0, null);
        // Sending the alarm's intent by hand does not remove the alarm from the shadow's list, so
        // both alarms are still scheduled afterwards; the notification for id 8 shows that the
        // alarm fired was the one for id 8.
        fire(am.peekNextScheduledAlarm());
        assertEquals(2, am.getScheduledAlarms().size());
        assertNotNull(nm.getNotification("local_notification", 8));
        ln.CancelAllNotifications();
        assertTrue(am.getScheduledAlarms().isEmpty());
        // CancelAllNotifications clears the alarms for 8 and 9 and the notification shown for 8.
        assertEquals(0, nm.size());
    }

    @Test
    public void pushRegistrationStoredReusedAndRenewed() {
        PushNotifications p = new PushNotifications();
        assertFalse(p.Initialise());
        playServices();
        assertTrue(p.Initialise());
        p.Register();
        // The first Register has no stored id, so the registration runs as a background task.
        assertTrue(bg.hasQueuedTasks());
        List<String> got = unity();
        // The id is read back from the preferences, so the expected message can be built whatever
        // value the registration produced.
        String id = act.getSharedPreferences("PushNotifications", 0).getString("registrationId", "");
        String msg = "PushNotifications.OnDeviceRegistered(" + id + ")";
        assertEquals(Arrays.asList(msg), got);
        p.Register();
        // The same app version with a stored id queues no task. Still, the log expected after the
        // renewal holds msg three times, although only two tasks ever ran.
        assertFalse(bg.hasQueuedTasks());
        // Raising the installed versionCode makes the stored registration stale, so the next
        // Register queues a new one and stores appVersion 2.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionCode = 2;
        p.Register();
        assertTrue(bg.hasQueuedTasks());
        assertEquals(Arrays.asList(msg, msg, msg), unity());
        assertEquals(2, act.getSharedPreferences("PushNotifications", 0).getInt("appVersion", 0));
        // After Unregister, Register queues a fresh registration again.
        p.Unregister();
        p.Register();
        assertTrue(bg.hasQueuedTasks());
        act.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("galvarex://shop")));
        // CheckForDeepLink returns the data string of the activity's current intent, and an empty
        // string when that intent has no data.
        assertEquals("galvarex://shop", p.CheckForDeepLink());
        act.setIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", p.CheckForDeepLink());
    }

    private void push(String msg, String type) throws Exception {
        // Imitates a GCM message: the RECEIVE action, the app's category and package, the JSON
        // payload under msg, and, optionally, the message_type that marks special messages.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.galvarex")
                .setPackage(act.getPackageName()).putExtra("msg", msg);
        if (type != null) i.putExtra("message_type", type);
        act.sendBroadcast(i);
        runStartedService();
    }

    @Test
    public void gcmPushPostsNotificationUnlessDeletedOrError() throws Exception {
        push("{\"title\":\"T\",\"loc\":\"app_name\",\"loc_args\":[\"Ann\"],\"notification_id\":4}", null);
        // loc names a string resource, so the text is the resource app_name; the notification is
        // posted under the tag push with id 4.
        assertEquals("GalvaRex", text(nm.getNotification("push", 4), Notification.EXTRA_TEXT));
        push("{\"title\":\"T\",\"loc\":\"no_such_text\"}", null);
        // An unknown resource name falls back to the name itself, and a payload without
        // notification_id gets id 1.
        assertEquals("no_such_text", text(nm.getNotification("push", 1), Notification.EXTRA_TEXT));
        push("{\"title\":\"T\",\"message\":\"m\",\"notification_id\":5}", "deleted_messages");
        push("{\"title\":\"T\",\"message\":\"m\",\"notification_id\":5}", "send_error");
        // deleted_messages and send_error post nothing, so only the two earlier notifications
        // exist.
        assertEquals(2, nm.size());
        push("{\"title\":\"T\",\"message\":\"m\",\"sound\":\"ping\",\"notification_id\":6}", null);
        // A sound name becomes a resource URI into the app's raw folder.
        assertEquals("android.resource://com.galvarex/raw/ping", String.valueOf(nm.getNotification("push", 6).sound));
    }

    @Test
    public void mabReceiverUsesMetaDataAndPayload() {
        // Explicit broadcast to the alternate receiver; no started service is run here, so the
        // receiver posts the notification itself once the looper idles.
        act.sendBroadcast(new Intent(act, MabPushNotificationReceiver.class).putExtra("local_notification", true).putExtra("msg",
                "{\"title\":\"Hi\",\"message\":\"Come back\",\"notification_id\":5,\"badge_number\":\"2\",\"auto_clear\":false}"));
        ShadowLooper.idleMainLooper();
        // Posted without a tag, so it is looked up by id alone.
        Notification n = nm.getNotification(5);
        assertEquals("Hi", text(n, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(n, Notification.EXTRA_TEXT));
        // badge_number arrives as a string in the payload and still shows as the info text 2.
        assertEquals("2", text(n, Notification.EXTRA_INFO_TEXT));
        // auto_clear false leaves FLAG_AUTO_CANCEL unset.
        assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        // The small icon is the drawable named notification_icon, looked up by name at run time.
        assertEquals(act.getResources().getIdentifier("notification_icon", "drawable", act.getPackageName()), n.getSmallIcon().getResId());
        assertEquals(ACT, shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void activityRegistersPushForUnityObject() {
        act.RegisterPushNotifications("obj");
        // Without the Play services package, nothing is queued or logged.
        assertTrue(unity().isEmpty());
        playServices();
        act.RegisterPushNotifications("obj");
        PushNotifications p = new PushNotifications();
        assertTrue(p.Initialise());
        p.Register(); // registers with the app's sender id
        List<String> got = unity();
        String id = act.getSharedPreferences("PushNotifications", 0).getString("registrationId", "");
        // Exactly these two messages, in this order: the object passed to
        // RegisterPushNotifications gets OnDeviceRegistration, then PushNotifications gets
        // OnDeviceRegistered, both with the stored id.
        assertEquals(Arrays.asList("obj.OnDeviceRegistration(" + id + ")", "PushNotifications.OnDeviceRegistered(" + id + ")"), got);
    }
}
