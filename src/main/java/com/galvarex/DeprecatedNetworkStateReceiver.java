/*
 * Watches connectivity through the CONNECTIVITY_ACTION broadcast. It registers itself with the
 * Unity activity when constructed and unregisters from that same activity in Shutdown. Each
 * broadcast is turned into one connected or disconnected value and passed to the subclass through
 * SetNetworkStatus. IsConnected does not use broadcast state; it asks the active network directly
 * each time it is called.
 */
package com.galvarex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

public abstract class DeprecatedNetworkStateReceiver extends BroadcastReceiver implements NetworkReceiver
{
    /**
     * The activity is stored in m_activity so that Shutdown unregisters from the same activity
     * even if UnityPlayer.currentActivity changes later. With no activity, nothing is registered
     * and Shutdown does nothing.
     */
    public DeprecatedNetworkStateReceiver()
    {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Activity currentActivity = m_activity = UnityPlayer.currentActivity;
        if (currentActivity != null)
            currentActivity.registerReceiver(this, intentFilter);
    }

    @Override
    public void Shutdown()
    {
        // Unregisters from the activity it was registered with, if there was one at construction.
        Activity currentActivity = m_activity;
        if (currentActivity != null)
            currentActivity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean is_connected = false;

        if (null != connectivityManager)
        {
            // If the intent has no network type, TYPE_MOBILE is checked. A value of -1 skips the
            // per-network lookup and goes straight to the active-network fallback.
            int connectivity_id = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);

            if (connectivity_id != -1)
            {
                NetworkInfo network_info = connectivityManager.getNetworkInfo(connectivity_id);
                if (null != network_info)
                    is_connected = network_info.isConnected();
            }
            // Fall back to the active network when the intent's network is not connected
            if (!is_connected)
            {
                NetworkInfo network_info = connectivityManager.getActiveNetworkInfo();
                if (network_info != null)
                    is_connected = network_info.isConnected();
            }
        }
        // A missing ConnectivityManager reports false here rather than skipping the callback.
        SetNetworkStatus(is_connected);
    }

    /**
     * Returns false when there is no activity, context, ConnectivityManager or active network.
     */
    @Override
    public boolean IsConnected()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity == null ? null : currentActivity.getBaseContext();
        if (null == context)
            return false;

        ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity_manager)
            return false;

        NetworkInfo active_network_info = connectivity_manager.getActiveNetworkInfo();
        if (null == active_network_info)
            return false;

        return active_network_info.isConnected();
    }

    protected abstract void SetNetworkStatus(boolean is_connected);

    /**
     * The field initializer runs before the constructor body, so the assignment made in the
     * constructor is kept.
     */
    private Activity m_activity = null;
}
