/*
 * Checks how network connectivity reaches a listener and the native side. The network-callback
 * receiver and the broadcast-based wrapper each push booleans into the shared got list, and the
 * tests compare that list with an expected sequence. The shadow ConnectivityManager from setUp is
 * where receivers register their callbacks, and it is also the source of the network info the
 * tests set before each broadcast. The last test calls the activity's polling method directly and
 * reads its native calls from the log.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    private UnityPlayerGalvaRexActivity act;
    private ShadowConnectivityManager cm;
    /**
     * Every value that any receiver built by receiver() hands to its listener, in arrival order;
     * all receivers in one test share it.
     */
    private final List<Boolean> got = new ArrayList<>();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().get();
        // The shadow keeps the registered NetworkCallbacks, so change() can reach them and
        // Shutdown can be checked by an empty list.
        cm = shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private NetworkStateReceiver receiver() {
        NetworkStateReceiver r = new NetworkStateReceiver();
        r.SetListener(got::add);
        return r;
    }

    /**
     * The detailed and coarse states agree: connected gives CONNECTED for both, otherwise
     * DISCONNECTED for both; subtype 0 and available true in either case.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void change(boolean available, Network n) {
        // Acts as the system: each callback registered at this moment gets onAvailable or onLost,
        // and a callback removed earlier is not called at all.
        for (ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks()) {
            if (available) cb.onAvailable(n); else cb.onLost(n);
        }
    }

    @Test
    public void callbacksReachListenerUntilShutdown() {
        NetworkStateReceiver r = receiver();
        Network wifi = ShadowNetwork.newInstance(1), mobile = ShadowNetwork.newInstance(2);
        assertFalse(r.IsConnected());
        // Trace: wifi up gives true, mobile up gives true, and wifi lost still gives true because
        // mobile remains; mobile lost then gives false. A value is reported on every callback, not
        // only when the state flips.
        change(true, wifi);
        change(true, mobile);
        change(false, wifi);
        assertTrue(r.IsConnected());
        change(false, mobile);
        assertFalse(r.IsConnected());
        r.Shutdown();
        assertTrue(cm.getNetworkCallbacks().isEmpty());
        // With the callback list empty this loop calls nothing, so the unchanged list confirms
        // unregistration rather than the receiver ignoring late calls.
        change(true, wifi);
        assertEquals(Arrays.asList(true, true, true, false), got);
    }

    @Test
    public void callbackInFlightAfterShutdown() {
        NetworkStateReceiver r = receiver();
        // Taken before Shutdown to act like a callback the system is already delivering; the test
        // has no assertion and passes as long as the late onAvailable throws nothing.
        ConnectivityManager.NetworkCallback cb = cm.getNetworkCallbacks().iterator().next();
        r.Shutdown();
        cb.onAvailable(ShadowNetwork.newInstance(1));
    }

    private void broadcast(int type) {
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        // Registered receivers run on the main looper, so idling it delivers the broadcast before
        // the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deprecatedReceiverForwardsBroadcasts() {
        // Here got is filled by broadcasts only, because the wrapped receiver's network callback
        // is never triggered in this test.
        DeprecatedStatusReceiver d = new DeprecatedStatusReceiver(receiver());
        cm.setActiveNetworkInfo(null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        broadcast(ConnectivityManager.TYPE_WIFI);
        broadcast(ConnectivityManager.TYPE_MOBILE);
        // Trace: with no active network and wifi connected, the wifi broadcast gave true and the
        // mobile one false; IsConnected is false because there is no active network.
        assertFalse(d.IsConnected());
        cm.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, true));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        broadcast(ConnectivityManager.TYPE_WIFI);
        // Mobile is now active and connected, so the third broadcast and IsConnected both report
        // true although wifi is down.
        assertTrue(d.IsConnected());
        d.Shutdown();
        // After Shutdown this broadcast adds nothing, so the list stays at three entries.
        broadcast(ConnectivityManager.TYPE_WIFI);
        assertEquals(Arrays.asList(true, false, true), got);
    }

    @Test
    public void deprecatedReceiverWithoutCurrentActivity() {
        DeprecatedStatusReceiver d = new DeprecatedStatusReceiver(receiver());
        NetworkStateReceiver r = receiver();
        // With no current activity, IsConnected must give false and Shutdown must not throw; the
        // later broadcast then reaches no listener and got stays empty.
        UnityPlayer.currentActivity = null;
        assertFalse(d.IsConnected());
        d.Shutdown();
        broadcast(ConnectivityManager.TYPE_WIFI);
        assertEquals(Arrays.asList(), got);
        // e is built while currentActivity is null and shut down after it is restored; the test
        // only requires that this Shutdown throws nothing.
        DeprecatedStatusReceiver e = new DeprecatedStatusReceiver(r);
        UnityPlayer.currentActivity = act;
        e.Shutdown();
    }

    @Test
    public void stateChangeReachesNativeOnlyOnChange() {
        cm.setActiveNetworkInfo(null);
        act.getNetworkStateAndSignal();
        // Clearing the log drops whatever the first call signalled, so the assertion covers only
        // the calls after it.
        ShadowLog.clear();
        act.getNetworkStateAndSignal();
        cm.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, true));
        // Of the four calls after the clear, only the switch to connected wifi and the later
        // switch to disconnected log a native call; a repeated call with an unchanged state logs
        // nothing.
        act.getNetworkStateAndSignal();
        act.getNetworkStateAndSignal();
        cm.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, false));
        act.getNetworkStateAndSignal();
        List<String> calls = new ArrayList<>();
        // Native calls appear as log entries under the tag native, written as Class.method(args).
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("native")) calls.add(i.msg);
        assertEquals(Arrays.asList("UnityPlayerGalvaRexActivity.nativeNetworkStateChanged(true)",
                "UnityPlayerGalvaRexActivity.nativeNetworkStateChanged(false)"), calls);
    }
}
