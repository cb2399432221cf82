package com.galvarex;

/**
 * Hands a String[] to the game through AndroidStoreInterface's holders.
 */
public class ArrayHolder
{
    private String[] m_array;

    public ArrayHolder(String[] array_)
    {
        // The array is kept by reference, so changes on either side are visible to the other.
        m_array = array_;
    }

    public String[] GetArray()
    {
        return m_array;
    }
}
