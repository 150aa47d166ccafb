/*
 * Holds two process-wide Guava caches keyed by string, one for image bytes and one for typefaces.
 * Each is built lazily on first request inside a class-synchronized getter, so only one instance
 * of each is created. The image cache is bounded by total byte size and a five-minute lifetime,
 * while the font cache has no bound. releaseMemory empties both and then asks for a garbage
 * collection.
 */
package com.dralanor.valritra.technical.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.technical.cache.ByteArrayWeigher;
import com.dralanor.valritra.technical.cache.LogcatRemovalListener;
import com.dralanor.valritra.technical.cache.MergeRemovalListener;

import java.util.concurrent.TimeUnit;

public class Caches 
{
    private static Cache<String, byte[]> IMAGE_CACHE;
    private static Cache<String, Typeface> FONT_CACHE;

    public synchronized static Cache<String, byte[]> getImageCache()
    {
        if (IMAGE_CACHE == null)
        {
            // The max cache size is half of the memory class assigned to the app, to leave room for the GC.
            ActivityManager am = (ActivityManager) VApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            int heapSizeInMb = am.getMemoryClass();
            int heapSizeInBytes = heapSizeInMb * 1024 * 1024;
            // Example: a memory class of 64 gives 67,108,864 bytes and a limit of 33,554,432
            // bytes, measured by ByteArrayWeigher as the summed array lengths.
            long maxCacheSize = (long) (heapSizeInBytes * 0.5);
            
            // Entries expire five minutes after being written, even if they were read since. Each
            // removal is logged at debug level.
            IMAGE_CACHE = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).weigher(new ByteArrayWeigher<String>())
                    .maximumWeight(maxCacheSize)
                    .removalListener(MergeRemovalListener.<String, byte[]>build(new LogcatRemovalListener<String, byte[]>("IMAGE_CACHE", Log.DEBUG)))
                    .build();
        }
        
        return IMAGE_CACHE;
    }

    public synchronized static Cache<String, Typeface> getFontCache()
    {
        if (FONT_CACHE == null)
        {
            FONT_CACHE = CacheBuilder.newBuilder().build();
        }
        
        return FONT_CACHE;
    }

    public static void releaseMemory()
    {
        getImageCache().invalidateAll();
        // cleanUp runs Guava's pending maintenance now rather than on a later cache access.
        // Calling releaseMemory before either cache exists builds it first.
        getImageCache().cleanUp();
        getFontCache().invalidateAll();
        getFontCache().cleanUp();
        // System.gc is only a request to the runtime.
        System.gc();
    }

}
