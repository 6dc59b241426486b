/*
 * Gives GatherBuffer and PatternMatcher one shared timer. A subclass reports its earliest deadline
 * through nextDeadline, and armTimer schedules a single cancellable run at the first millisecond
 * past it on the module's region. position turns tuple field values into the numeric positions
 * that those deadlines are measured in.
 */
package com.melnodor.sb.operators.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;

/**
 * The tuples a gather or pattern operator holds until they are emitted, with the timer that looks at
 * them again when no tuple comes: positions are field values as numbers (timestamps in milliseconds)
 * or arrival times in milliseconds, and what the holder waits for ends once the time passes a
 * deadline.
 */
public abstract class HeldTuples {

    private Cancellable timer;
    /**
     * Long.MAX_VALUE means no timer is set; armTimer only ever replaces a timer with an earlier
     * one.
     */
    private long timerAt = Long.MAX_VALUE;

    /**
     * @return the value as a position: a number's value, a timestamp's milliseconds; NaN for null
     */
    public static double position(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Any other value, null included, has no position and gives NaN, which callers treat as
        // having no time.
        return value instanceof Timestamp ? ((Timestamp) value).toMsecs() : Double.NaN;
    }

    /**
     * @return the time (milliseconds) at which a held tuple's deadline has passed, or
     *     Long.MAX_VALUE if nothing waits for one
     */
    protected abstract long nextDeadline();

    /**
     * @return the first millisecond after the deadline, or Long.MAX_VALUE for none
     */
    protected static long after(double deadline) {
        // Deadlines end strictly after their value, so 110.0 and 110.5 both give 111; infinite and
        // NaN deadlines mean no timer.
        return Double.isInfinite(deadline) || Double.isNaN(deadline) ? Long.MAX_VALUE : (long) Math.floor(deadline) + 1;
    }

    /**
     * Sets the timer to run the task when the next deadline has passed, if that is before the time
     * the timer is set for already (as the aggregate's time windows set theirs).
     */
    public void armTimer(ParallelModule root, final ModuleRunnable task) {
        final long at = nextDeadline();
        // Also returns when nextDeadline is Long.MAX_VALUE and no timer is set, so nothing is
        // scheduled then.
        if (at >= timerAt) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        timerAt = at;
        timer = root.scheduleCancellable(Timestamp.msecs(Timestamp.TIMESTAMP, at), new ModuleRunnable() {
            @Override
            public void run() throws com.melnodor.sb.runtime.exceptions.EvalException {
                // A replaced timer that still runs finds a different timerAt and does nothing. The
                // state is cleared before task.run, so the task can arm a new timer.
                if (timerAt == at) {
                    timer = null;
                    timerAt = Long.MAX_VALUE;
                    task.run();
                }
            }
        });
    }
}
