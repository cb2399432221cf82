/*
 * Declares static native methods whose bodies live in native code: six event callbacks matching
 * those relayed by BGControllerInterface, plus an integer add.
 */
package com.dralato.bgdevice;

public class BGDeviceJNI {
    public static native int nativeAdd(int a, int b);
    public static native void onAxis(float x, float y, float z);
    public static native void onButton(boolean pressed, int index);
    public static native void onStep(float step);
    public static native void onIntensity(int intensity);
    public static native void onServiceMessage(String s);
    public static native void onConnection(boolean isConnected);
}
