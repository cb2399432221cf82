package com.dralato.sdk;

import android.app.Activity;
import android.app.Application;

import com.dralato.sdk.internal.GojiButtonHelpers;
import com.dralato.sdk.internal.GojiClient;
import com.dralato.sdk.internal.GojiPopup;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.Native;
import com.dralato.sdk.internal.util.Observers;

/**
 * Public entry point of the SDK. Call init on the main thread before anything else.
 */
public class BGSDK {
    public interface UserInfoChangedListener {
        void onUserInfoChanged();
    }

    /**
     * Not synchronized; this guard holds only for calls on one thread.
     */
    private static boolean initialized;

    /**
     * Binds the MyGoji service, which then sends the user and the request URL. Later calls do
     * nothing.
     */
    public static void init(Application application) {
        if (initialized)
            return;
        // Set before the steps run, so if one of them throws, a second init call still returns at
        // once.
        initialized = true;
        GojiState.setContext(application);
        Native.loadNative();
        Native.initNative();
        GojiClient.init();
        GojiPopup.init();
    }

    /**
     * The listener is told each time GojiState's user info changes.
     */
    public static void addUserInfoChangedListener(final UserInfoChangedListener listener) {
        Observers.Observe(GojiState.class, listener, "userInfo", new Runnable() {
            public void run() {
                listener.onUserInfoChanged();
            }
        });
    }

    public static void showOverlay(Activity activity) {
        GojiButtonHelpers.showOverlay(activity);
    }
}
