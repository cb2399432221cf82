/*
 * Tracks the networks that ConnectivityManager reports as available, in a concurrent set. It
 * counts as connected whenever that set is not empty. After every add or remove it calls the
 * abstract Check, so the subclass can read IsConnected and report the new state.
 */
package com.galvarex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.unity3d.player.UnityPlayer;

public abstract class NetworkConnectivityListener extends ConnectivityManager.NetworkCallback implements NetworkReceiver
{
    public abstract void Check();

    @Override
    public void Shutdown()
    {
        // Unregisters from the ConnectivityManager NetworkStateReceiver registered it with.
        Context context = UnityPlayer.currentActivity.getBaseContext();
        if (null == context) return;
        ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivity_manager)
            connectivity_manager.unregisterNetworkCallback(this);
    }

    @Override
    public void onAvailable(Network network)
    {
        super.onAvailable(network);
        // The set is updated before Check runs, so Check already sees the change.
        m_availableNetworks.Add(network);
        Check();
    }

    @Override
    public void onLost(Network network)
    {
        super.onLost(network);
        m_availableNetworks.Remove(network);
        Check();
    }

    @Override
    public boolean IsConnected()
    {
        // Example: Wi-Fi and cellular both available gives a size of 2. Losing Wi-Fi leaves 1, so
        // the state is still connected. It becomes disconnected only when the last network is
        // lost.
        return m_availableNetworks.Size() > 0;
    }

    private ComparableConcurrentNetworkSet m_availableNetworks = new ComparableConcurrentNetworkSet();
}
