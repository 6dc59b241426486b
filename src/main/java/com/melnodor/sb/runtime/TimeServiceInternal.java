/*
 * Lets modules read a container's current time and, where the service allows it, move that time;
 * modules that must follow rate changes register here and later unregister.
 */
package com.melnodor.sb.runtime;

/**
 * The clock of a container. Modules read the time they run at from it; a time service that runs
 * faster (or slower) than the wall clock tells the main modules registered with it when its rate
 * changes.
 */
public interface TimeServiceInternal {

    /**
     * @return the current time of the service, in milliseconds since the epoch
     */
    long getTargetTime();

    /**
     * Moves the service's time forward (advanceTimeBy()).
     * @throws UnsupportedOperationException if the service's time cannot be moved
     */
    void advanceBy(long amount, java.util.concurrent.TimeUnit unit);

    /**
     * Sets the service's time (advanceTimeTo()), in milliseconds since the epoch.
     * @throws UnsupportedOperationException if the service's time cannot be moved
     */
    void advanceTo(long msecs);

    /** Registers the module to be told of changes of the service's rate. */
    void registerAccelerationNotifications(MainModule module);

    /**
     * Undoes registerAccelerationNotifications, so the module is no longer told of rate changes.
     */
    void unregisterAccelerationNotifications(MainModule module);
}
