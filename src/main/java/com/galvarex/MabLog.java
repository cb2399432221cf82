package com.galvarex;

import android.util.Log;

/**
 * The game's log: one line a message, under one tag.
 */
public class MabLog
{
    private static final String TAG = "MabLog";

    public static void msg(String message)
    {
        // Written at debug level, so filtering on tag "MabLog" shows every message.
        Log.d(TAG, message);
    }
}
