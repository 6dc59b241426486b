package com.melnodor.sb.runtime;

/**
 * A timer of a parallel region: runs {@link ModuleRunnable}s when the region's time service
 * reaches their time.
 */
public interface InternalTimer {

    /**
     * Runs the runnable once, when the time service's time reaches msecs.
     * @param runnable the work
     * @param msecs the time, in milliseconds since the epoch
     */
    void scheduleOnceAt(ModuleRunnable runnable, long msecs);

    /** Forgets every pending runnable. */
    void cancelAll();
}
