package com.melnodor.sb.util;

import java.util.concurrent.TimeUnit;

/**
 * A count-down latch whose count can be set again.
 */
public class ResetableCountDownLatch {

    /** What a reset does to the threads waiting at the time. */
    public enum ResetBehavior {
        /** They return from await as if the count had reached zero. */
        ReleaseBlockedThreads,
        /** They wait on for the new count to reach zero. */
        KeepBlockedThreads
    }

    private int count;
    private long generation;

    public ResetableCountDownLatch(int count) {
        if (count < 0)
            throw new IllegalArgumentException("count < 0");
        this.count = count;
    }

    public synchronized void countDown() {
        if (count > 0 && --count == 0)
            notifyAll();
    }

    public synchronized long getCount() {
        return count;
    }

    /** Sets the count anew. */
    public synchronized void reset(int count, ResetBehavior behavior) {
        if (count < 0)
            throw new IllegalArgumentException("count < 0");
        this.count = count;
        if (behavior == ResetBehavior.ReleaseBlockedThreads)
            generation++;
        notifyAll();
    }

    /** Waits until the count reaches zero or a reset releases the waiting threads. */
    public synchronized void await() throws InterruptedException {
        long g = generation;
        while (count > 0 && g == generation)
            wait();
    }

    /**
     * {@link #await()} for at most the given time.
     *
     * @return false if the time ran out
     */
    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        long g = generation;
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (count > 0 && g == generation) {
            long left = deadline - System.nanoTime();
            if (left <= 0)
                return false;
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + "[Count = " + getCount() + "]";
    }
}
