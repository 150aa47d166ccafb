package com.dralanor.valritra.technical.concurrent;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Unbounded blocking queue that hands out the most recently inserted element first. Insertions go
 * to the head of the deque, and the inherited poll and take also read from the head.
 */
public class BlockingLifoQueue<T> extends LinkedBlockingDeque<T> {

    /**
     * Executors insert through offer, so overriding it gives them LIFO order.
     */
    @Override
    public boolean offer(T t) {
        return offerFirst(t);
    }

    @Override
    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(t, timeout, unit);
    }

    @Override
    public void put(T t) throws InterruptedException {
        putFirst(t);
    }

    /**
     * addFirst throws instead of returning false when full, so true is the only result, as
     * Collection.add expects.
     */
    @Override
    public boolean add(T t) {
        addFirst(t);
        return true;
    }
}
