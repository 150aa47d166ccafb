/*
 * Recycles each Bitmap that a Guava cache drops, whether it was evicted, expired, replaced or
 * invalidated, so callers must not use a bitmap once it leaves the cache.
 */
package com.dralanor.valritra.technical.cache;

import android.graphics.Bitmap;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

public class BitmapRemovalListener implements RemovalListener<Object, Bitmap>
{
    @Override
    public void onRemoval(RemovalNotification<Object, Bitmap> n)
    {
        Bitmap value = n.getValue();
        if (value != null)
        {
            value.recycle();
        }
    }

}
