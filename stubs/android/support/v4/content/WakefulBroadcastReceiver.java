// Stand-in for the Android support library's WakefulBroadcastReceiver; not the real library. Holds a
// partial wake lock, keyed by an id extra in the intent, from starting a service until it completes.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "wakeful_receiver_lock_id";
    // Released anyway after this long, in case the service never completes.
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;
    private static final Map<Integer, PowerManager.WakeLock> activeLocks = new HashMap<>();
    private static int nextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (activeLocks) {
            int id = nextId++;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + id);
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_LOCK_TIMEOUT_MS);
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName started = context.startService(intent);
            if (started == null) {
                lock.release();
            } else {
                activeLocks.put(id, lock);
            }
            return started;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (activeLocks) {
            PowerManager.WakeLock lock = activeLocks.remove(id);
            // An unknown lock id gives false here, unlike the support library, which logs it and
            // returns true.
            if (lock == null) {
                return false;
            }
            lock.release();
            return true;
        }
    }
}
