/*
 * Robolectric tests check the device and app information statics of Parameters and
 * ApplicationParams, plus the Natives and Utilities helpers, against a launched
 * UnityPlayerGalvaRexActivity. Parameters and ApplicationParams are expected to answer alike, so
 * each such assertion loops over PARAMS. call() reaches the statics by name through reflection
 * whatever their access, then idles the main looper so posted work is done before asserting. Tests
 * that change the default locale rely on restore() to put it back.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import com.galvarex.core.ApplicationParams;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * The value getDeviceOdin1 must return while the Android id is "abc", as set in launch().
     */
    static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";
    static final Class<?>[] PARAMS = {Parameters.class, ApplicationParams.class};
    /**
     * The default locale captured per test instance, so restore() undoes the changes in parameters
     * and natives.
     */
    final Locale locale = Locale.getDefault();
    UnityPlayerGalvaRexActivity a;

    @Before
    public void launch() {
        // Writes false to flag "b" of the "start" preferences before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("start", 0).edit().putBoolean("b", false).commit();
        a = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible().get();
        // This id feeds the getAndroidId and getDeviceOdin1 expectations in several tests.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    // Calls a static method as Unity's or the engine's JNI does, whatever its access.
    static Object call(Class<?> c, String name, Object... args) throws Exception {
        // The first declared method with a matching name and argument count wins, so overloads of
        // equal arity cannot be told apart; null is the receiver, so only static methods work.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(null, args);
                shadowOf(Looper.getMainLooper()).idle();
                return r;
            }
        }
        throw new NoSuchMethodException(name);
    }

    void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        // Registers a bare package so that checks for an installed app see it.
        shadowOf(a.getPackageManager()).installPackage(p);
    }

    @Test
    public void parameters() throws Exception {
        // The version name becomes "2.5" and the version code 7 is returned both as the string "7"
        // and the int 7.
        PackageInfo pi = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo("com.galvarex");
        pi.versionName = "2.5";
        pi.versionCode = 7;
        shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkOperator("31026");
        // Canada French yields "CA" from getLocale and "fr" from getDefaultLanguage.
        Locale.setDefault(Locale.CANADA_FRENCH);
        for (Class<?> c : PARAMS) {
            assertEquals(Build.MODEL + " - " + Build.DEVICE, call(c, "getDevice"));
            assertEquals("2.5", call(c, "getBundleVersion"));
            assertEquals("7", call(c, "getBundleVersionInternal"));
            assertEquals(7, call(c, "getBundleVersionInteger"));
            assertEquals("CA", call(c, "getLocale"));
            assertEquals("fr", call(c, "getDefaultLanguage"));
            assertEquals("31026", call(c, "getCarrier"));
            assertEquals("abc", call(c, "getAndroidId"));
            assertEquals(SHA1_ABC, call(c, "getDeviceOdin1"));
            assertEquals(false, call(c, "IsTablet"));
        }
        // The app name comes from resources and the short name is the package name.
        assertEquals("GalvaRex", Parameters.getAppName());
        assertEquals("com.galvarex", Parameters.getAppShortName());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), ApplicationParams.getSdkVersion());
    }

    @Test
    public void parameterFallbacks() throws Exception {
        ShadowTelephonyManager tm = shadowOf(a.getSystemService(TelephonyManager.class));
        // With a CDMA phone and a ready SIM, the carrier comes from the SIM operator rather than
        // the network operator.
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setSimOperator("311480");
        tm.setDeviceId("35000001");
        // With READ_PHONE_STATE granted and the Android id set to this fixed value, getAndroidId
        // returns the telephony device id instead.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        for (Class<?> c : PARAMS) {
            assertEquals("311480", call(c, "getCarrier"));
            assertEquals("35000001", call(c, "getAndroidId"));
        }
        // An empty id as the settings store hands it back: equal to "", not the literal itself.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, new String());
        for (Class<?> c : PARAMS)
            assertEquals(Build.FINGERPRINT, call(c, "getDeviceOdin1"));
        // Both configurations are xlarge; only mdpi counts as a tablet, so density matters as well
        // as screen size.
        for (String q : new String[] {"xlarge-mdpi", "xlarge-ldpi"}) {
            RuntimeEnvironment.setQualifiers(q);
            // A new activity built under these qualifiers is published as the current Unity
            // activity, which the IsTablet check reads.
            UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
            for (Class<?> c : PARAMS)
                assertEquals(q.endsWith("mdpi"), call(c, "IsTablet"));
        }
        // With no current activity every method falls back to a default: "0.0.0", "1"/1, empty
        // carrier and id, the build fingerprint, not a tablet, and "unknown" names.
        UnityPlayer.currentActivity = null;
        for (Class<?> c : PARAMS) {
            assertEquals("0.0.0", call(c, "getBundleVersion"));
            assertEquals("1", call(c, "getBundleVersionInternal"));
            assertEquals(1, call(c, "getBundleVersionInteger"));
            assertEquals("", call(c, "getCarrier"));
            assertEquals("", call(c, "getAndroidId"));
            assertEquals(Build.FINGERPRINT, call(c, "getDeviceOdin1"));
            assertEquals(false, call(c, "IsTablet"));
        }
        assertEquals("unknown", Parameters.getAppName());
        assertEquals("unknown", Parameters.getAppShortName());
        // The launched activity is put back so nothing after this test runs without a current
        // activity.
        UnityPlayer.currentActivity = a;
    }

    @Test
    public void natives() throws Exception {
        ShadowBuild.setRadioVersion("M8974A-2.0.50");
        String[] info = (String[]) call(Natives.class, "GetSystemInformation");
        // Within the 19 entries, index 0 is the OS release, 8 the version name (as
        // GetVersionNumber returns it), 9 the same value as getDeviceOdin1, 10 the Android id, 15
        // the radio version and 18 a decimal number.
        assertEquals(19, info.length);
        assertEquals(Build.VERSION.RELEASE, info[0]);
        assertEquals("1.0", info[8]);
        assertEquals(SHA1_ABC, info[9]);
        assertEquals("abc", info[10]);
        assertEquals("M8974A-2.0.50", info[15]);
        assertTrue(info[18].matches("\\d+"));
        assertEquals("1.0", call(Natives.class, "GetVersionNumber", a));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("de", call(Natives.class, "GetDefaultLocale"));

        ViewGroup content = a.findViewById(android.R.id.content);
        // Asking twice adds only one ProgressBar: the content holds the activity's own view plus
        // one indeterminate wheel, and hiding removes it again.
        call(Natives.class, "DisplayLoadingWheel", true);
        call(Natives.class, "DisplayLoadingWheel", true);
        assertEquals(2, content.getChildCount());
        assertTrue(((ProgressBar) content.getChildAt(1)).isIndeterminate());
        call(Natives.class, "DisplayLoadingWheel", false);
        assertEquals(1, content.getChildCount());

        call(Natives.class, "KeepScreenOn", true);
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call(Natives.class, "KeepScreenOn", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ShadowAudioManager am = shadowOf(a.getSystemService(AudioManager.class));
        // Focus is requested for the music stream, and abandoning passes back the same listener
        // that the request registered.
        assertEquals(true, call(Natives.class, "RequestAudioFocus"));
        assertEquals(AudioManager.STREAM_MUSIC, am.getLastAudioFocusRequest().streamType);
        call(Natives.class, "AbandonAudioFocus");
        assertSame(am.getLastAudioFocusRequest().listener, am.getLastAbandonedAudioFocusListener());
        // A refused focus request makes RequestAudioFocus return false.
        am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(false, call(Natives.class, "RequestAudioFocus"));

        call(Natives.class, "QuitApp");
        assertTrue(a.isFinishing());
    }

    @Test
    public void systemInformationBeforeTheActivity() throws Exception {
        Field f = UnityPlayerGalvaRexActivity.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        // Clears the static activity instance to simulate a call made before the activity exists;
        // the array is still built, with a null Android id at index 10.
        f.set(null, null);
        String[] info = (String[]) call(Natives.class, "GetSystemInformation");
        assertEquals(Build.VERSION.RELEASE, info[0]);
        assertNull(info[10]);
    }

    @Test
    public void utilities() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // With false no dialog is shown; the no-argument form shows a new dialog. Once the Play
        // services package is installed the check passes.
        assertFalse(Utilities.DoesGooglePlayServicesExist(false));
        assertSame(d, ShadowDialog.getLatestDialog());
        assertFalse(Utilities.DoesGooglePlayServicesExist());
        assertNotSame(d, d = ShadowDialog.getLatestDialog());
        assertTrue(d.isShowing());
        install("com.google.android.gms");
        assertTrue(Utilities.DoesGooglePlayServicesExist());

        assertEquals("GalvaRex", Utilities.GetStringResource("app_name"));
        assertNotNull(Utilities.GetDrawableResource("closeicon"));
        // A missing string resource throws NotFoundException, while a missing id lookup returns 0.
        assertThrows(Resources.NotFoundException.class, () -> Utilities.GetStringResource("missing"));
        assertEquals(0, Utilities.GetResourceId("missing"));

        View v = a.getWindow().getDecorView();
        Utilities.HideSystemUI(a.getWindow(), v);
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, v.getSystemUiVisibility() & flags);
        // Clearing the flags and reporting the change makes the view set the immersive flags
        // again, so the view keeps listening after HideSystemUI.
        v.setSystemUiVisibility(0);
        v.dispatchSystemUiVisibilityChanged(0);
        assertEquals(flags, v.getSystemUiVisibility() & flags);
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        // The window's width and height are set to the default display's size.
        Utilities.SetStandardResolution(a.getWindow());
        assertEquals(size.x, a.getWindow().getAttributes().width);
        assertEquals(size.y, a.getWindow().getAttributes().height);

        assertEquals(a.getFilesDir().getAbsolutePath(), Utilities.GetInternalStoragePath(a));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // When storage is mounted the path lies under Android/data/<package>/files/ with a
        // trailing slash; when it is removed the result is empty.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.galvarex/files/",
                Utilities.GetExternalStoragePath(a));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("", Utilities.GetExternalStoragePath(a));

        assertEquals(false, call(Utilities.class, "IsFacebookInstalled"));
        install("com.facebook.katana");
        assertEquals(true, call(Utilities.class, "IsFacebookInstalled"));
        call(Utilities.class, "ShareToFacebook", "Top score", "/sdcard/shot.png");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Top score", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("file:///sdcard/shot.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
