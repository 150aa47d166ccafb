/*
 * Sleeps for the given milliseconds. If the thread is interrupted, it returns early and the
 * interrupt status is left cleared.
 */
package com.dralanor.valritra.technical.concurrent;

public class ThreadHelper
{

    public static void sleepSilent(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

}
