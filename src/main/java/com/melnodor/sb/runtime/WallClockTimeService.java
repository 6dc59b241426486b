package com.melnodor.sb.runtime;

/**
 * The time service of the wall clock: its time is the system time, and its rate never changes.
 */
public class WallClockTimeService implements TimeServiceInternal {

    /** The one wall clock. */
    public static final WallClockTimeService SERVICE = new WallClockTimeService();

    private WallClockTimeService() {
    }

    @Override
    public long getTargetTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void registerAccelerationNotifications(MainModule module) {
        // the rate never changes, so there is nothing to tell
    }

    @Override
    public void unregisterAccelerationNotifications(MainModule module) {
    }

    @Override
    public String toString() {
        return "WallClockTimeService";
    }
}
