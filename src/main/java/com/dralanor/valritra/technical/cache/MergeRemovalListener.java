/*
 * Fans one Guava removal notification out to several listeners, calling them in list order, so a
 * cache that accepts a single removal listener can drive several.
 */
package com.dralanor.valritra.technical.cache;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import java.util.List;

public class MergeRemovalListener<K, V> implements RemovalListener<K, V>

{
    private List<RemovalListener<K, V>> listeners;

    public MergeRemovalListener(List<RemovalListener<K, V>> listeners)
    {
        // A null list becomes an empty one, and onRemoval then does nothing. A non-null list is
        // kept by reference, so later changes to it are seen.
        this.listeners = listeners == null ? Lists.<RemovalListener<K,V>>newArrayList() : listeners;
    }
    
    @Override
    public void onRemoval(RemovalNotification<K, V> notification)
    {
        for (RemovalListener<K, V> listener: listeners)
        {
            // If a listener throws, the exception leaves the loop and the later listeners miss
            // this notification.
            listener.onRemoval(notification);
        }
        
    }
    
    public static <K, V> MergeRemovalListener build(RemovalListener<K,V>... listeners)
    {
        // The varargs are copied into a new ArrayList, so build() with no arguments gives a
        // listener that does nothing.
        return new MergeRemovalListener<K, V>(Lists.<RemovalListener<K,V>>newArrayList(listeners));
    }

}
