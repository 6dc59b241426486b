/*
 * Runs scheduled runnables on one daemon java.util.Timer thread per instance. The thread is
 * created by the first schedule and discarded by cancelAll. Each task runs its runnable only if it
 * can still remove itself from the pending identity set under the instance lock, so tasks cleared
 * by cancelAll never run even if they have already fired. A failure is logged with the timer's
 * name and does not stop later tasks.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer kept on the heap: one daemon thread per timer runs each runnable when the time service
 * reaches its time. A runnable that fails is logged; the others still run.
 */
public class LocalTimer implements InternalTimer {

    private final String name;
    private final TimeServiceInternal timeService;
    private final Set<TimerTask> pending = Collections.newSetFromMap(new IdentityHashMap<TimerTask, Boolean>());
    private Timer timer;

    /**
     * @param name names the timer's thread (the module's path)
     * @param timeService the clock the times are read on
     */
    public LocalTimer(String name, TimeServiceInternal timeService) {
        this.name = name;
        // With no time service given, the wall clock is used.
        this.timeService = timeService == null ? WallClockTimeService.SERVICE : timeService;
    }

    @Override
    public synchronized void scheduleOnceAt(final ModuleRunnable runnable, long msecs) {
        if (timer == null) {
            timer = new Timer("Timer " + name, true);
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (LocalTimer.this) {
                    if (!pending.remove(this)) {
                        return;
                    }
                }
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Msg.error("{0}: timer task failed: {1}", name, t);
                }
            }
        };
        pending.add(task);
        // The delay is the target time minus the service's current time, floored at 0. A time of
        // 1500 read at 1000 waits 500 ms, and a past time runs at once.
        timer.schedule(task, Math.max(0L, msecs - timeService.getTargetTime()));
    }

    @Override
    public synchronized void cancelAll() {
        for (TimerTask t : pending) {
            t.cancel();
        }
        pending.clear();
        // Dropping the cancelled timer makes the next scheduleOnceAt start a fresh thread.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @return the number of runnables not yet run
     */
    public synchronized int getPendingCount() {
        return pending.size();
    }
}
