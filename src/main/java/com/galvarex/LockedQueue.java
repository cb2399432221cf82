package com.galvarex;

import java.util.LinkedList;

/**
 * Thread-safe FIFO: billing threads Put results, the game drains them with Get.
 */
public class LockedQueue<T>
{
    private final LinkedList<T> m_items = new LinkedList<T>();

    public synchronized void Put(T item)
    {
        // Both methods lock the queue, so Put and Get never interleave.
        m_items.addLast(item);
    }

    /**
     * @return the oldest item, or null when the queue is empty
     */
    public synchronized T Get()
    {
        // pollFirst gives null on an empty queue instead of throwing, so a null item cannot be
        // told apart from empty.
        return m_items.pollFirst();
    }
}
