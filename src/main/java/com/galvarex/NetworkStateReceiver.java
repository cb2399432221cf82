/*
 * Sets up network monitoring for the game. It builds a NetworkConnectivityListener whose Check
 * reports the listener's own IsConnected through OnStatusChanged, then registers it for networks
 * with internet capability. OnStatusChanged logs each value and passes it to the callback set by
 * SetListener; changes that arrive before SetListener are only logged. Shutdown unregisters the
 * listener and drops it, so no other method may be called afterwards.
 */
package com.galvarex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkStateReceiver
{
    /**
     * If the context or ConnectivityManager is missing, the listener is created but never
     * registered. IsConnected then stays false.
     */
    public NetworkStateReceiver()
    {
        final String my_tag = "NetworkConnectivity";
        Log.d(my_tag, "Using non deprecated NetworkConnectivityListener");
        m_networkReceiver = new NetworkConnectivityListener()
        {
            @Override
            public void Check()
            {
                // Reads this listener's own state, so a callback still in flight after Shutdown
                // nulled the outer field is safe.
                boolean is_connected = IsConnected();
                OnStatusChanged(is_connected);
            }
        };
        Context context = UnityPlayer.currentActivity.getBaseContext();
        if (null == context) return;
        ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity_manager) return;
        NetworkRequest.Builder request_builder = new NetworkRequest.Builder();
        // Only networks with internet capability reach onAvailable and onLost, so others never
        // count toward being connected.
        request_builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivity_manager.registerNetworkCallback(request_builder.build(), (ConnectivityManager.NetworkCallback)m_networkReceiver);
    }

    public void SetListener(INetworkStateUnityCallback callback)
    {
        m_callback = callback;
    }

    /**
     * Reads m_callback into a local once, so the null check and the call use the same value even
     * if SetListener runs at the same moment.
     */
    final void OnStatusChanged(boolean is_connected)
    {
        Log.d("NetworkConnectivity", "Network status changed: " + is_connected);

        INetworkStateUnityCallback callback = m_callback;
        if (null != callback)
            callback.StatusChanged(is_connected);
    }
    
    public boolean IsConnected()
    {
        return m_networkReceiver.IsConnected();
    }

    public void Shutdown()
    {
        // m_networkReceiver's Shutdown unregisters the system callback; once the field is nulled,
        // IsConnected throws.
        m_networkReceiver.Shutdown();
        m_networkReceiver = null;
    }
    
    private INetworkStateUnityCallback m_callback = null;
    private NetworkReceiver m_networkReceiver = null;
}
