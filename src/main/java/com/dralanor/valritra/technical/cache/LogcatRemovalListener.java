/*
 * Writes one logcat line for every entry that a Guava cache removes, using a tag and priority
 * chosen by the caller.
 */
package com.dralanor.valritra.technical.cache;

import android.util.Log;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

public class LogcatRemovalListener<K, V> implements RemovalListener<K, V>
{
    private final String tag;
    private final int logLevel;

    public LogcatRemovalListener(String tag, int logLevel)
    {
        this.tag = tag;
        this.logLevel = logLevel;
    }

    @Override
    public void onRemoval(RemovalNotification<K, V> notification)
    {
        // logLevel must be a Log priority such as Log.DEBUG, because Log.println takes it
        // unchanged.
        Log.println(logLevel, tag, "Removed from cache: " + notification.toString());
    }
    
}
