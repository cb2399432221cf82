/*
 * Tracks Network objects in a concurrent key set, so Add, Remove and Size need no lock; a network
 * added twice is kept only once.
 */
package com.galvarex;

import android.net.Network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The networks currently available; connectivity callbacks arrive on another thread.
 */
public class ComparableConcurrentNetworkSet
{
    private final Set<Network> m_networks = ConcurrentHashMap.newKeySet();

    public void Add(Network network)
    {
        m_networks.add(network);
    }

    public void Remove(Network network)
    {
        m_networks.remove(network);
    }

    public int Size()
    {
        return m_networks.size();
    }
}
