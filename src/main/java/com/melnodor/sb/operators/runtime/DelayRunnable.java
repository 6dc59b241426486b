/*
 * Builds a delayed emission: the constructor works out the absolute time to run at and hands the
 * object to the region's scheduler, so creating one is all a caller does, and the subclass's run
 * fires later.
 */
package com.melnodor.sb.operators.runtime;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;

/**
 * One tuple held by a Delay operator: made for each input tuple, it schedules itself on the
 * region of the module to run once the delay has passed; the generated subclass's run then emits
 * the tuple ({@link #dcg}) on the operator's output.
 */
public abstract class DelayRunnable implements ModuleRunnable {
    /** the held tuple */
    protected final DataClassBase dcg;

    /**
     * @param dcg the tuple to emit
     * @param root the region that runs the output
     * @param delay how long to hold the tuple (an interval, counted from the region's current
     *     time), or the time to emit it at
     */
    public DelayRunnable(DataClassBase dcg, ParallelModule root, Timestamp delay) {
        this.dcg = dcg;
        // An interval counts from the region's target time rather than from the wall clock: with a
        // target time of 5000 ms and an interval of 200 ms, the tuple runs at 5200 ms.
        Timestamp when = delay.isInterval()
                ? Timestamp.msecs(Timestamp.TIMESTAMP, root.getTargetTime() + delay.toMsecs())
                : delay;
        root.schedule(when, this);
    }
}
