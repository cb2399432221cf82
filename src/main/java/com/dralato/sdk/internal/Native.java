/*
 * loadNative calls nativeInit and records in isLoaded whether the native library linked, catching
 * UnsatisfiedLinkError when it is not available. initNative, called after loadNative, registers a
 * BGSDK listener that forwards each user-info change to native code, but only when loading
 * succeeded.
 */
package com.dralato.sdk.internal;

import android.util.Log;

import com.dralato.sdk.BGSDK;

public class Native {

    // Interaction with native code.  Loading systems.
    private static native void nativeInit();
    private static native void nativeUserInfoChanged();

    static boolean isLoaded;
    public static void loadNative() {
        try {
            nativeInit();
            isLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.v("BG", "Not initializing native (not available)");
            isLoaded = false;
        }
    }

    public static void initNative() {
        if (isLoaded) {
            BGSDK.addUserInfoChangedListener(new BGSDK.UserInfoChangedListener() {
                @Override
                public void onUserInfoChanged() {
                    nativeUserInfoChanged();
                }
            });
        }
    }

}
