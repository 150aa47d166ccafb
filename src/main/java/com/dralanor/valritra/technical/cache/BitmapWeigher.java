/*
 * Weighs a cached Bitmap by its pixel memory, row bytes times height: a 100×100 ARGB_8888 bitmap
 * has 400 row bytes and weighs 40,000.
 */
package com.dralanor.valritra.technical.cache;

import android.graphics.Bitmap;

import com.google.common.cache.Weigher;

public class BitmapWeigher<T> implements Weigher<T, Bitmap>
{
    @Override
    public int weigh(T key, Bitmap value)
    {
        return value.getRowBytes() * value.getHeight();
    }
}
