/*
 * Implementations run ModuleRunnables for one parallel region, one at a time under the region's
 * lock. Work is handed over with schedule and runs later on the region's thread. Code that takes a
 * tuple id must hold the lock from getLock, and checkExceptions then raises whatever error the
 * current task recorded.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs {@link ModuleRunnable}s for a parallel region, serialised by the region's lock: a parallel
 * module, or its sync thread.
 */
public interface ModuleRunnableScheduler {

    /** Runs the runnable later, on the region's thread. */
    void schedule(ModuleRunnable runnable);

    /**
     * @return the path of the region
     */
    Path getPath();

    /**
     * @return the lock that serialises the region's processing
     */
    ReentrantLock getLock();

    /**
     * @return the id of the next tuple that enters the region (the lock must be held)
     */
    long incrementTupleId();

    /** Raises an error recorded while the current task ran. */
    void checkExceptions() throws EvalException;

    TransactionIsolationLevel getTransactionIsolationLevel();

    MemoryStats getMemoryStats();
}
