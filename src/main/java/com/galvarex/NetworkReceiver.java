package com.galvarex;

/**
 * What NetworkStateReceiver needs of a network-state source.
 */
public interface NetworkReceiver
{
    boolean IsConnected();

    void Shutdown();
}
