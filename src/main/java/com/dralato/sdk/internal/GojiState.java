/*
 * Holds process-wide SDK state in static fields: the application context, user info, app id,
 * request URL, dev-mode and in-service flags. The user info, request URL and dev mode setters
 * compare against the current value and call Observers.Notify with GojiState.class and a field key
 * only on a change. load restores saved JSON through those setters, so it can fire notifications,
 * and getState builds the matching JSON. setContext must run before getContext.
 */
package com.dralato.sdk.internal;

import android.content.Context;

import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

/**
 * Stores the state in this process.
 *
 * Changes to the state are announced through Observers.
 */
public class GojiState {

    /**
     * Holds the application context derived from the argument to setContext, and stays null until
     * that call.
     */
    private static Context context;
    /**
     * userInfoOrBlank returns this same instance each time there is no user info.
     */
    static final JSONObject emptyJSONObject = new JSONObject();

    private static JSONObject userInfo;
    private static String appId;
    private static String requestURL = "https://api.popupvendor.example/request";
    static boolean runningInService = false;
    static boolean devMode = false;

    /**
     * Throws IllegalStateException instead of returning null when setContext was never called.
     */
    public static Context getContext() {
        // This should never occur; it indicates a program error.
        if (context == null) {
            throw new IllegalStateException(
                    "GojiState.getContext() called, but the context was " +
                    "never set.");
        }
        return context;
    }

    public static void setContext(Context context) {
        GojiState.context = context.getApplicationContext();
    }

    public static JSONObject getUserInfo() {
        return userInfo;
    }

    public static JSONObject userInfoOrBlank() {
        return userInfo != null ? userInfo : emptyJSONObject;
    }

    /**
     * Notifies "userInfo" when JS.jsonEqual reports a difference, then also "userChanged" if the
     * user_id string differs, with a null object or missing key counting as "". E.g.
     * {user_id:"a",name:"x"} to {user_id:"a",name:"y"} sends only "userInfo"; going to null sends
     * both.
     */
    public static void setUserInfo(JSONObject newValue) {
        if (!JS.jsonEqual(userInfo, newValue)) {
            JSONObject oldUserInfo = userInfo;
            userInfo = newValue;
            Observers.Notify(GojiState.class, "userInfo");

            String userId1 = "";
            if (oldUserInfo != null) {
                userId1 = oldUserInfo.getString("user_id", "");
            }
            String userId2 = "";
            if (userInfo != null) {
                userId2 = userInfo.getString("user_id", "");
            }
            if (!userId1.equals(userId2)) {
                Observers.Notify(GojiState.class, "userChanged");
            }
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        GojiState.appId = appId;
    }

    public static String getRequestURL() {
        return requestURL;
    }

    /**
     * Notifies "requestURL" only when the stored value is null or differs from the new one.
     */
    public static void setRequestURL(String requestURL) {
        if (GojiState.requestURL == null || !GojiState.requestURL.equals
                (requestURL)) {
            GojiState.requestURL = requestURL;
            Observers.Notify(GojiState.class, "requestURL");
        }
    }

    public static void setInService() {
        runningInService = true;
    }

    /**
     * runningInService is set to true only by setInService, and no shown code sets it back; these
     * checks throw RuntimeException on a mismatch.
     */
    public static void assertInService() {
        if (!runningInService) {
            throw new RuntimeException("Assertion failure: expected to be " +
                    "running in the service");
        }
    }

    public static void assertNotInService() {
        if (runningInService) {
            throw new RuntimeException("Assertion failure: expected to be " +
                    "not running in the service");
        }
    }

    public static boolean getDevMode() {
        return devMode;
    }

    public static void setDevMode(boolean newValue) {
        if (devMode != newValue) {
            devMode = newValue;
            Observers.Notify(GojiState.class, "devMode");
        }
    }

    // State loading / saving.
    public static void load(JSONObject state) {
        // A null state is treated as an empty object, so the request URL falls back to its
        // default.
        if (state == null) {
            state = new JSONObject();
        }
        GojiState.setRequestURL(
                state.getString("requestURL", "https://api.popupvendor.example/request"));
        GojiState.setDevMode(state.getBoolean("devMode"));
        GojiState.setUserInfo(state.getJSONObject("userInfo"));
    }

    public static JSONObject getState(boolean includeUntrusted,
                                      boolean includeTrusted) {
        // With includeTrusted false, userInfo is JSONObject.NULL whatever includeUntrusted is.
        return JS.obj(
                "userInfo",
                includeTrusted ? getUserInfo(includeUntrusted) : JSONObject.NULL,
                "requestURL", GojiState.getRequestURL(),
                "devMode", GojiState.getDevMode()
        );
    }

    /**
     * Returns the stored object itself when includeUntrusted is true; otherwise it builds a new
     * object holding only user_id and username, skipping absent keys, so {user_id:"a", email:"b"}
     * gives {user_id:"a"}.
     */
    private static Object getUserInfo(boolean includeUntrusted) {
        // includeUntrusted - return every field; otherwise only the user id
        // and username are copied.
        Object result;
        JSONObject userInfo = GojiState.getUserInfo();
        if (userInfo == null) {
            result = JSONObject.NULL;
        } else if (includeUntrusted) {
            result = userInfo;
        } else {
            result = new JSONObject();
            String[] keys = new String[]{ "user_id", "username" };
            for (String key : keys) {
                if (userInfo.has(key)) {
                    Object value = userInfo.get(key);
                    ((JSONObject)result).put(key, value);
                }
            }
        }
        return result;
    }
}
