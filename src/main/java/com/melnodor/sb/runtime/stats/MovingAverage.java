/*
 * Tracks a smoothed average that gives each new value weight 0.1. Updates are serialized by the
 * lock, while reads take no lock.
 */
package com.melnodor.sb.runtime.stats;

/**
 * An exponentially weighted moving average of a series of long values (latencies, batch sizes),
 * safe to update from one thread while others read it.
 */
public class MovingAverage {
    /** weight of a new value */
    private static final double ALPHA = 0.1;

    /**
     * Volatile, so get sees the latest average without taking the lock.
     */
    private volatile double average;
    /**
     * Read and written only inside update, so the lock guards it.
     */
    private boolean first = true;

    /**
     * @param initial the value of the average before the first update
     */
    public MovingAverage(long initial) {
        this.average = initial;
    }

    /** Adds a value to the series. */
    public synchronized void update(long value) {
        if (first) {
            // The first real value replaces the initial guess outright instead of being blended
            // with it.
            average = value;
            first = false;
        } else {
            // Example: average 100 and value 200 give 100 + 0.1 × 100 = 110.
            average += ALPHA * (value - average);
        }
    }

    /**
     * @return the average, rounded
     */
    public long get() {
        return Math.round(average);
    }
}
