/*
 * Bridges a Unity game to the SDK through reflection on Unity's player class, so this code needs
 * no Unity classes at compile time. Entry points post their work to a main-looper handler and find
 * Unity's current activity through its static currentActivity field. The user's login state is
 * pushed back into the game as a JSON string delivered with UnitySendMessage.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dralato.sdk.BGSDK;
import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BGUnity
{
    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reflection errors are rethrown unchecked, so without Unity present the first call fails
     * instead of returning null.
     */
    private static Class<?> getUnityPlayer()
    {
        Class<?> unityPlayer;
        try {
            unityPlayer = BGUnity.class.getClassLoader().loadClass("com.unity3d.player.UnityPlayer");
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        return unityPlayer;
    }

    private static Activity getCurrentActivity()
    {
        try
        {
            Class<?> unityPlayer = getUnityPlayer();
            Field currentActivityField = unityPlayer.getField("currentActivity");
            // currentActivity is static, so the object passed to get is ignored.
            return (Activity)currentActivityField.get(unityPlayer);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns quietly on unsupported systems. The posted block initializes the SDK with the
     * activity's application, subscribes to user changes, then sends the current state once so the
     * game starts with a value before any change.
     */
    public static void initFromUnity()
    {
        if (!BGHelpers.systemSupported()) return;
        handler.post(new Runnable()
        {
            public void run()
            {
                BGSDK.init(getCurrentActivity().getApplication());
                BGSDK.addUserInfoChangedListener(new BGSDK.UserInfoChangedListener() {
                    @Override
                    public void onUserInfoChanged() {
                        BGUnity.sendLoginStateChanged();
                    }
                });
                BGUnity.sendLoginStateChanged();
            }
        });
    }

    public static void showOverlay()
    {
        if (!BGHelpers.systemSupported()) {
            Log.e("BG", "This device is not supported by Goji Play.");
            return;
        }
        handler.post(new Runnable()
        {
            public void run()
            {
                BGSDK.showOverlay(getCurrentActivity());
            }
        });
    }

    public static void sendLoginStateChanged()
    {
        Context ctx = getCurrentActivity();
        JSONObject userInfo = GojiState.getUserInfo();
        if (userInfo == null) userInfo = new JSONObject();
        // installed is true when some activity resolves the overlay intent; a logged-out user is
        // reported from an empty info object.
        boolean installed = ctx.getPackageManager().resolveActivity(GojiButtonHelpers.getOverlayIntent(), 0) != null;
        // The game needs an object named BGUser with a cbUpdateState method, which receives the
        // JSON text.
        unitySendMessage("BGUser", "cbUpdateState",
                JS.obj("userId", userInfo.getString("user_id"),
                       "username", userInfo.getString("username"),
                       "installed", installed).toString());
    }

    public static void unitySendMessage(String objectName, String methodName, String arg)
    {
        try
        {
            Class<?> unityPlayer = getUnityPlayer();
            Method unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is static, so the Class object passed as receiver is ignored;
            // exceptions it throws arrive wrapped in InvocationTargetException and are rethrown
            // unchecked.
            unitySendMessage.invoke(unityPlayer, objectName, methodName, arg);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same test as the installed flag in sendLoginStateChanged, run on the caller's thread.
     */
    public static boolean isMyGojiInstalled()
    {
        return getCurrentActivity().getPackageManager().resolveActivity(GojiButtonHelpers.getOverlayIntent(), 0) != null;
    }

    public static boolean systemSupported()
    {
        return BGHelpers.systemSupported();
    }
}
