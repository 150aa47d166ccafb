/*
 * Weighs a cached byte array by its length, so a cache's maximum weight caps the total bytes it
 * holds.
 */
package com.dralanor.valritra.technical.cache;

import com.google.common.cache.Weigher;

public class ByteArrayWeigher<T> implements Weigher<T, byte[]>
{
    @Override
    public int weigh(T key, byte[] value)
    {
        return value.length;
    }
}
