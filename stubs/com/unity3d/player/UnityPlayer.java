// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer); not the real engine.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    static {
        try {
            System.loadLibrary("main");
        } catch (UnsatisfiedLinkError e) {
            Log.w("UnityPlayer", "native library main not loaded: " + e.getMessage());
        }
    }

    // The engine's accelerometer listener, found by its type name.
    private final p accelerometer = new p();
    private final HandlerThread renderThread = new HandlerThread("UnityRender");
    private final GLSurfaceView glView;

    public UnityPlayer(Activity activity) {
        super(activity);
        renderThread.start();
        final Handler render = new Handler(renderThread.getLooper());
        glView = new GLSurfaceView(activity) {
            @Override
            public void queueEvent(Runnable r) {
                render.post(r);
            }
        };
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
        addView(glView);
        glView.requestFocus();
    }

    /**
     * Unity delivers the message to the method of the named GameObject in the engine, while this
     * stub only writes it to the log.
     */
    public static void UnitySendMessage(String object, String method, String arg) {
        Log.i("Unity", object + "." + method + "(" + arg + ")");
    }

    public View getView() {
        return this;
    }

    // The engine listens to the accelerometer only while the player runs: from resume to pause.
    public void resume() {
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(accelerometer, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    public void pause() {
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(accelerometer);
    }

    public void quit() {
        pause();
        renderThread.quitSafely();
    }
}
