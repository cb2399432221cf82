package android.support.v4.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Setup run by Cache.showStartDialog before it reads the "start" preferences: writes their defaults
 * when they are absent.
 */
public class CacheSetup {
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("start", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only absent keys get a default; a stored value, true or false, is kept.
        if (!prefs.contains("a")) {
            editor.putBoolean("a", true);
        }
        if (!prefs.contains("b")) {
            editor.putBoolean("b", true);
        }
        // commit writes synchronously, so the defaults are stored before Cache.showStartDialog
        // reads them.
        editor.commit();
    }
}
