/*
 * Receives connectivity changes forwarded by NetworkStateReceiver.
 */
package com.galvarex;

public interface INetworkStateUnityCallback
{
    public void StatusChanged(boolean connected);
}
