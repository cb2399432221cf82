/*
 * Robolectric tests launch UnityPlayerGalvaRexActivity and feed it gamepad input as
 * GreenThrottleService broadcasts for player 1. The activity's messages to Unity are read from the
 * "Unity" log tag, with the GreenThrottleSingleton prefix stripped. send() builds and broadcasts
 * the intent, then idles the main looper so the receiver has run before sent() reads and clears
 * the log. Other tests cover the view hierarchy, cutscene taps, stick remapping, the accelerometer
 * listener, render-thread runnables and file paths.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.greenthrottle.unifier.GreenThrottleService;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<UnityPlayerGalvaRexActivity> ctl;
    private UnityPlayerGalvaRexActivity a;

    @Before
    public void launch() {
        ctl = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible();
        a = ctl.get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clears the log after reading, so each call returns only messages since the previous one.
     */
    private List<String> sent() {
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) l.add(i.msg.replace("GreenThrottleSingleton.", ""));
        ShadowLog.clear();
        return l;
    }

    /**
     * kv holds alternating extra names and values; Booleans and Floats are supported, and any
     * other value type fails the Float cast. A null code leaves out the code extra, as the connect
     * events need.
     */
    private void send(String code, Object... kv) {
        Intent i = new Intent(GreenThrottleService.ACTION_INPUT).putExtra(GreenThrottleService.EXTRA_PLAYER, 1);
        if (code != null) i.putExtra(GreenThrottleService.EXTRA_CODE, code);
        for (int k = 0; k < kv.length; k += 2) {
            if (kv[k + 1] instanceof Boolean) i.putExtra((String) kv[k], (Boolean) kv[k + 1]);
            else i.putExtra((String) kv[k], (Float) kv[k + 1]);
        }
        a.getApplicationContext().sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    private void btn(String code, boolean pressed) {
        send(code, GreenThrottleService.EXTRA_PRESSED, pressed);
    }

    private void stick(String code, float x, float y) {
        send(code, GreenThrottleService.EXTRA_X, x, GreenThrottleService.EXTRA_Y, y);
    }

    @Test
    public void launchWrapsUnityViewBindsGamepadsAndShowsStartDialog() {
        // The UnityPlayer sits inside the flipper's first child, and the flipper is the first view
        // of the content.
        assertTrue(((ViewGroup) a.getViewFlipper().getChildAt(0)).getChildAt(0) instanceof UnityPlayer);
        assertSame(a.getViewFlipper(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Binding the gamepad service sends service_Event(true) at launch.
        assertEquals(List.of("service_Event(true)"), sent());
        stick("LEFT_ANALOG", 0f, -1f);
        // A left stick pushed to y = -1 sends the raw analog event and also presses the "up"
        // button 1LAU.
        assertEquals(List.of("analog_Event(1,LA,0.0,-1.0)", "set_Button(1LAU)"), sent());
        ctl.pause().stop().destroy();
        assertEquals(List.of("service_Event(false)"), sent());
        // After destroy the service is unbound, and later input sends nothing.
        btn("A_BUTTON", true);
        assertEquals(List.of(), sent());
        Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible();
        // The second launch shows no further dialog, so only one dialog has been shown in total.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void buttonsAndCutsceneTaps() {
        sent();
        btn("A_BUTTON", true);
        btn("A_BUTTON", false);
        btn("DPAD_UP", true);
        btn("LEFT_ANALOG_AS_DPAD_RIGHT", true);
        btn("HOME_BUTTON", true);
        // Button ids are the player number followed by a short code, for example A_BUTTON becomes
        // 1A and HOME_BUTTON becomes 1GT.
        assertEquals(List.of("set_Button(1A)", "clear_Button(1A)", "set_Button(1U)", "set_Button(1LAR)", "set_Button(1GT)"), sent());
        List<Integer> taps = new ArrayList<>();
        View flipper = a.getViewFlipper();
        ShadowLooper.idleMainLooper();
        flipper.setOnTouchListener((v, e) -> taps.add(e.getActionMasked()));
        // In cutscene mode B presses and A releases send nothing; a B release taps the flipper
        // (DOWN then UP). The HOME release is still sent and also taps, bringing the count to 4.
        UnityPlayerGalvaRexActivity.enableCutsceneMode();
        btn("B_BUTTON", true);
        btn("A_BUTTON", false);
        assertEquals(List.of(), sent());
        assertEquals(List.of(), taps);
        btn("B_BUTTON", false);
        assertEquals(List.of(), sent());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), taps);
        btn("HOME_BUTTON", false);
        assertEquals(List.of("clear_Button(1GT)"), sent());
        assertEquals(4, taps.size());
        UnityPlayerGalvaRexActivity.disableCutsceneMode();
        // Once cutscene mode is off, a B release reaches Unity again and adds no tap.
        btn("B_BUTTON", false);
        assertEquals(List.of("clear_Button(1B)"), sent());
        assertEquals(4, taps.size());
    }

    @Test
    public void analogEventsNotInCutscene() {
        sent();
        stick("RIGHT_ANALOG", 0.5f, -1f);
        stick("L2_ANALOG", 0.75f, 0f);
        // L2 sends only its x value, leaving the y field empty after the comma.
        assertEquals(List.of("analog_Event(1,RA,0.5,-1.0)", "analog_Event(1,L2A,0.75,)"), sent());
        UnityPlayerGalvaRexActivity.enableCutsceneMode();
        stick("LEFT_ANALOG", 1f, 0f);
        assertEquals(List.of(), sent());
    }

    @Test
    public void controllerConnectAndDisconnect() {
        sent();
        // A connected extra without a code becomes a controller event: XC on connect, XD on
        // disconnect.
        send(null, GreenThrottleService.EXTRA_CONNECTED, true);
        send(null, GreenThrottleService.EXTRA_CONNECTED, false);
        assertEquals(List.of("controller_Event(1XC)", "controller_Event(1XD)"), sent());
    }

    @Test
    public void remapCallsReachTheHub() {
        // With the left remap off, the left stick sends only analog events. With the right remap
        // on, the right stick pushed left presses 1RAL and returning to centre releases it.
        UnityPlayerGalvaRexActivity.removeLeftButtonRemap();
        UnityPlayerGalvaRexActivity.addRightButtonRemap();
        sent();
        stick("LEFT_ANALOG", 0f, 1f);
        stick("RIGHT_ANALOG", -1f, 0f);
        stick("RIGHT_ANALOG", 0f, 0f);
        assertEquals(List.of("analog_Event(1,LA,0.0,1.0)", "analog_Event(1,RA,-1.0,0.0)", "set_Button(1RAL)",
                "analog_Event(1,RA,0.0,0.0)", "clear_Button(1RAL)"), sent());
        UnityPlayerGalvaRexActivity.removeRightButtonRemap();
        // After swapping, the right stick sends only analog events and the left stick at y = 1
        // presses the "down" button 1LAD.
        UnityPlayerGalvaRexActivity.addLeftButtonRemap();
        stick("RIGHT_ANALOG", 0f, 1f);
        stick("LEFT_ANALOG", 0f, 1f);
        assertEquals(List.of("analog_Event(1,RA,0.0,1.0)", "analog_Event(1,LA,0.0,1.0)", "set_Button(1LAD)"), sent());
    }

    @Test
    public void accelerometerAndSystemUi() {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(1, shadowOf(sm).getListeners().size());
        // Disabling removes the sensor listener and a later resume does not add it back; after
        // enabling, the next resume registers it again.
        UnityPlayerGalvaRexActivity.disableAccelerometer();
        assertEquals(0, shadowOf(sm).getListeners().size());
        ctl.pause().resume();
        assertEquals(0, shadowOf(sm).getListeners().size());
        UnityPlayerGalvaRexActivity.enableAccelerometer();
        ctl.pause().resume();
        assertEquals(1, shadowOf(sm).getListeners().size());
        View player = ((ViewGroup) a.getViewFlipper().getChildAt(0)).getChildAt(0);
        // The flags land on the UnityPlayer view once the posted work has run on the looper.
        UnityPlayerGalvaRexActivity.hideAndroidSystemUI();
        ShadowLooper.idleMainLooper();
        int f = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(f, player.getSystemUiVisibility() & f);
    }

    @Test
    public void renderThreadRunnables() throws Exception {
        // The count is 2 rather than 3 because the first call is refused and never runs its
        // runnable.
        CountDownLatch ran = new CountDownLatch(2);
        // Until the activity's current focus is the GLSurfaceView, the runnable is refused.
        assertFalse(a.runOnRenderThread(ran::countDown));
        View gl = a.getWindow().getCurrentFocus();
        assertTrue(gl instanceof GLSurfaceView);
        shadowOf(a).setCurrentFocus(gl);
        assertTrue(a.runOnRenderThread(ran::countDown));
        // After SetActivity, MabActivity's instance shares the same flipper, which holds the GL
        // view and is the content's first child.
        MabActivity.SetActivity(a);
        ShadowLooper.idleMainLooper();
        assertSame(MabActivity.getInstance().getViewFlipper(), gl.getParent());
        assertSame(gl.getParent(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(MabActivity.getInstance().runOnRenderThread(ran::countDown));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void filePaths() throws Exception {
        // Internal file and cache paths end with a slash.
        assertEquals(a.getFilesDir().getAbsolutePath() + "/", a.getFilePath());
        assertEquals(a.getCacheDir().getAbsolutePath() + "/", a.getCachePath());
        assertEquals("", a.getExpansionMainPath() + a.getExpansionPatchPath());
        ShadowEnvironment.addExternalDir("sdcard");
        File main = new File(a.getObbDir(), "main.1.com.galvarex.obb");
        assertTrue(main.createNewFile());
        // The OBB main file is found only by an activity created after the file exists; the patch
        // path stays empty.
        a = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().get();
        assertEquals(main.getAbsolutePath(), a.getExpansionMainPath());
        assertEquals("", a.getExpansionPatchPath());
    }
}
