/*
 * Wraps one SyncThread per parallel module and passes scheduling, suspension, statistics and
 * status calls straight to it, adding only a shutdown flag. The flag is set before the thread is
 * asked to stop, so isDone can tell a finished thread from one that has not started.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;

import java.util.List;

/**
 * Owns the sync thread of a parallel module: the thread that runs the module's scheduled work
 * under the module's lock. The thread starts with the first work scheduled once the module runs,
 * and is shut down (for good) with the module.
 */
public class SyncThreadManager {
    private final SyncThread syncThread;
    /**
     * Volatile so that isDone, called on another thread, sees the value set by shutdownAndJoin.
     */
    private volatile boolean shutdown = false;

    /**
     * @param module the parallel module whose work the thread runs
     */
    public SyncThreadManager(ParallelModule module) {
        this.syncThread = new SyncThread(module, module.getPath());
    }

    /**
     * Keeps the thread from starting new work until {@link #resumeSyncThread()}.
     * @return true if the thread was already suspended
     */
    public boolean suspendSyncThread() {
        return syncThread.suspendSyncThread();
    }

    public void resumeSyncThread() {
        syncThread.resumeSyncThread();
    }

    public void schedule(ModuleRunnable runnable) {
        syncThread.schedule(runnable);
    }

    /** Runs the runnable when the module's time reaches when. */
    public void schedule(Timestamp when, ModuleRunnable runnable) {
        syncThread.schedule(when, runnable);
    }

    public Cancellable scheduleCancellable(Timestamp when, ModuleRunnable runnable) {
        return syncThread.scheduleCancellable(when, runnable);
    }

    /** Ends the thread (after the work it is running) and waits for it, within a time limit. */
    public void shutdownAndJoin() {
        shutdown = true;
        syncThread.shutdownAndJoin();
    }

    /**
     * @return true once the thread has been shut down and has ended
     */
    public boolean isDone() {
        // Both parts are needed: a thread that has not started is not alive either, so liveness
        // alone would report it done.
        return shutdown && !syncThread.isAlive();
    }

    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        syncThread.createStatSnapshot(snapshot);
    }

    /** Adds the status of the thread's queues to result. */
    public void schedulerStatus(List<String> result) {
        // Each call appends exactly one status string.
        result.add(syncThread.schedulerStatus());
    }
}
