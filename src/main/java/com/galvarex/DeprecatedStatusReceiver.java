/*
 * Forwards each broadcast-derived connectivity value to its owning NetworkStateReceiver's
 * OnStatusChanged.
 */
package com.galvarex;

class DeprecatedStatusReceiver extends DeprecatedNetworkStateReceiver
{
    DeprecatedStatusReceiver(NetworkStateReceiver owner)
    {
        outer = owner;
    }
    
    @Override
    protected void SetNetworkStatus(boolean is_connected)
    {
        outer.OnStatusChanged(is_connected);
    }

    final NetworkStateReceiver outer;
}
