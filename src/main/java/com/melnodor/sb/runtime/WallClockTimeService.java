/*
 * Reads the system clock directly; since it cannot be moved and its rate never changes,
 * registration does nothing and both advance calls always throw.
 */
package com.melnodor.sb.runtime;

/**
 * The time service of the wall clock: its time is the system time, and its rate never changes.
 */
public class WallClockTimeService implements TimeServiceInternal {

    /** The one wall clock. */
    public static final WallClockTimeService SERVICE = new WallClockTimeService();

    /**
     * The private constructor leaves SERVICE as the only instance.
     */
    private WallClockTimeService() {
    }

    @Override
    public long getTargetTime() {
        return System.currentTimeMillis();
    }

    /** The wall clock cannot be moved. */
    @Override
    public void advanceBy(long amount, java.util.concurrent.TimeUnit unit) {
        throw new UnsupportedOperationException("The wall clock time service cannot be advanced");
    }

    /** The wall clock cannot be moved. */
    @Override
    public void advanceTo(long msecs) {
        throw new UnsupportedOperationException("The wall clock time service cannot be advanced");
    }

    @Override
    public void registerAccelerationNotifications(MainModule module) {
        // the rate never changes, so there is nothing to tell
    }

    /**
     * Nothing was ever registered, so there is nothing to remove.
     */
    @Override
    public void unregisterAccelerationNotifications(MainModule module) {
    }

    @Override
    public String toString() {
        return "WallClockTimeService";
    }
}
