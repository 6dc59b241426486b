package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.SyncThreadException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread used to enqueue and execute closures whose activities are
 * dependent. For example, multiple tasks which use a value from a window will
 * need to happen serially so individual tasks are <em>not</em> run in parallel.
 * <p>
 * All {@link ModuleRunnable}s enqueued on the SyncThread are <em>synchronous</em>.
 * 
 */
public class SyncThread extends Thread implements ModuleRunnableScheduler {
    /** Debug control flag, taken from the compiler system properties */
    private final static boolean DEBUG = CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_DEBUG;
    
    private static class ScheduledTask
        implements Comparable<ScheduledTask>, Serializable, Cancellable {
        private static final long serialVersionUID = -3474330061066482562L;

        private final long when;
        private final ModuleRunnable runnable;
        /**
         * Volatile because cancel may come from any thread while the sync thread reads it.
         */
        private volatile boolean enabled = true;
        private final int uid;
        
        public ScheduledTask(Timestamp when, ModuleRunnable runnable, int uid) {
            // Stored as milliseconds to compare directly with the module's target time.
            this.when = when.toMsecs();
            this.runnable = runnable;
            this.uid = uid;
        }
        
        public boolean enabled() {
            return this.enabled;
        }
        
        @Override
        public void cancel() {
            this.enabled = false;
        }

        /**
         * Orders by due time, then by uid, so tasks due at the same millisecond run in the order
         * they were scheduled; the queue alone keeps no such order. Zero only for the same uid.
         */
        @Override
        public int compareTo(ScheduledTask otherTask) {
            long other = otherTask.when;
            int ouid = otherTask.uid;
            
            if (this.when < other) {
                return -1;
            } else if (this.when == other) {
                if( this.uid < ouid ) {
                    return -1;
                } else if( this.uid == ouid ) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }
    }
    
    public class SyncThreadRunnable implements Runnable {
        private class SyncThreadRunTxn extends AbstractTransaction {
            final ModuleRunnable mr;
            
            SyncThreadRunTxn(String id, TransactionIsolationLevel isoLevel, ModuleRunnable mr) {
                super(id, isoLevel);
                this.mr = mr;
                
            }
            
            @Override
            public void executeTaskImpl() throws StreamBaseException {
                mr.run();
                // Exceptions the module recorded while the task ran are raised here as the failure
                // of this transaction.
                module.checkExceptions();
            }
        }
        private int taskIndex = 0;
        
        void reset() {
            taskIndex = 0;
        }
        
        /**
         * Also true once shutdown sets done, which stops a batch partway; the unrun rest is then
         * cleared below.
         */
        boolean done() {
            return done || taskIndex >= nextTasks.size();
        }
        
        @Override
        public void run() {
            while (!done()) {
                // we should never getting a negative index
                assert taskIndex >= 0 && nextTasks.size() >= taskIndex : taskIndex + "|" + nextTasks.size();
                // The index moves past the task before it runs, so a task that throws is not
                // retried and the rest of the batch still runs.
                ModuleRunnable mr = nextTasks.get(taskIndex++);
                if (DEBUG) {
                    Msg.debug("SyncThread for {0} running {1}", syncThreadPath, mr);
                }
                try {
                    new SyncThreadRunTxn("SyncThreadRunnable for module: " + module.getPath().toString(),
                            module.getTransactionIsolationLevel(),
                            mr).executeTask();
                    ++tasksExecuted;
                } catch (Throwable t) {
                    Throwable cause = DtmUtils.checkForTransactionException(t);
                    Msg.error(cause);
                    Msg.error("SyncThread exception caught in {0}: {1}", syncThreadPath, cause);
                    module.getMainModule().error(new SyncThreadException(mr, cause));
                }
                if (DEBUG) {
                    Msg.debug("(done)");
                }
                if (CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_MODULE_LOCK_PER_TASK) {
                    // exit the loop, so that the lock can be freed up
                    break;
                }
            }
            // Cleared only after the whole batch, so with per-task locking the remaining tasks
            // stay in place between lock holds.
            if (done()) {
                // we have finished processing, we can clear the storage for next tasks
                nextTasks.clear();
            }
        }
        
    }

    /** Delegate to the ParallelModule for statistics */
    @Override
    public MemoryStats getMemoryStats() {
        return module.getMemoryStats();
    }

    /** For stats only */
    private int tasksExecuted = 0;
    
    private final PriorityQueue<ScheduledTask> scheduledTasks = new PriorityQueue<ScheduledTask>();
    private List<ModuleRunnable> tasks = new ArrayList<ModuleRunnable>();
    /** the list that holds on to the tasks scheduled to run next */
    private List<ModuleRunnable> nextTasks = new ArrayList<ModuleRunnable>();
    
    private Object lock = new Object();
    private volatile boolean done = false;
    private volatile int numTasks;
    private volatile boolean suspended = false;
    
    private final ParallelModule module;
    private final Path syncThreadPath;

    private int uid = 0;
    
    /**
     * Create a SyncThread.
     *
     * @param module the ParallelModule the SyncThread belongs to
     * @param syncThreadPath the Module path for the SyncThread that is created
     */
    SyncThread(ParallelModule module, Path syncThreadPath) { 
        this.module = module;
        this.syncThreadPath = syncThreadPath;
        if (module instanceof MainModule) {
            setName("Main module " + syncThreadPath);
        } else {
            setName("Module " + syncThreadPath);
        }
    }
    
    @Override
    public TransactionIsolationLevel getTransactionIsolationLevel() {
        return module.getTransactionIsolationLevel();
    }
    
    // all access to this field is protected by a synchronized block
    private boolean threadStarted = false;
    
    /**
     * Suspend the worker threads. The method returns with true if the threads were
     * already suspended.
     */
    public boolean suspendSyncThread() {
        // Obtain the synchronize lock so that suspend/resume is not
        // tripped up by multiple threads calling the method.
        synchronized (lock) {
            // If already suspended, then do nothing.
            if (suspended)
                return true;
            this.suspended = true;
            // Wake up a thread waiting on the lock.
            lock.notify();
        }
        return false;
    }

    public void resumeSyncThread() {
        synchronized (lock) {
            // If not suspended, then nothing to do.
            if (!this.suspended)
                return;
            this.suspended = false;
            // Wake up a thread waiting on the lock.
            lock.notify();
        }
    }
    
    /**
     * Run the SyncThread, dequeuing events one at a time, and running them synchronously.
     */
    @Override
    public void run() {
        try {
            synchronized (lock) {
                threadStarted = true;
            }

            Msg.debug("{0}: Starting SyncThread with {1} tasks, nextTasks: {2}", syncThreadPath,
                scheduledTasks.size(), nextTasks.size());
            module.getEnv().registerThread(syncThreadPath + ": Queue handler");
            doRun();
        }
        finally {
            // Runs even if doRun throws, so the thread is always unregistered.
            module.getEnv().unregisterThread();
            if (DEBUG) Msg.debug("SyncThread {0} done", syncThreadPath);
        }
    }

    /**
     * Run the SyncThread, dequeuing events one at a time, and running them synchronously.
     */
    private void doRun() {
        long now = 0L;
        SyncThreadRunnable syncThreadRunnable = new SyncThreadRunnable();

        while (true) {
        	taskDebugMsgs();
            synchronized (lock) {
                if (done)
                    break;

                if (!scheduledTasks.isEmpty()) {
                    now = module.getTargetTime();
                    ScheduledTask first;
                    while ((first = scheduledTasks.peek()) != null) {
                        // Due means at or before the module's target time; cancelled entries are
                        // dropped instead of run.
                        if (first.when <= now) {
                            scheduledTasks.remove();
                            if (first.enabled()) {
                                tasks.add(first.runnable);
                            }
                        } else {
                            break;
                        }
                    }
                }
                
                if (tasks.isEmpty()) {
                    ScheduledTask first;
                    try {
                        // We will have to wait for some event in the future
                        boolean isEmpty = true;
                        // Cancelled entries at the head are discarded so the wait is timed by the
                        // first live one.
                        while ((first = scheduledTasks.peek()) != null) {
                            if (!first.enabled()) {
                                scheduledTasks.remove();
                                continue;
                            }
                            // Every entry due at or before now was removed above, so the first
                            // remaining one is later and this timeout is at least 1; a zero would
                            // make wait block with no limit. For example, when 5000 and now 4200
                            // wait 800 msecs.
                            long timeout = first.when - now;
                            if (DEBUG) Msg.debug("SyncThread for {0} waiting {1} msecs...", syncThreadPath, timeout);
                            lock.wait(timeout);
                            isEmpty = false;
                            break;
                        }
                        if (isEmpty) {
                            if (DEBUG) Msg.debug("SyncThread for {0} waiting...", syncThreadPath);
                            lock.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the thread; queued tasks are not run.
                        Msg.warn(e);
                        break;
                    }
                    // Every wake-up, timed, notified or spurious, goes back to the top to recheck
                    // done and the due times.
                    continue;
                }
                // At this point we have tasks that need executing, 'tasks' is not empty

                // swap the tasks to the next task list
                List<ModuleRunnable> tmp = tasks;
                tasks = nextTasks;
                nextTasks = tmp;
                // Counts only waiting work; the batch now in nextTasks is excluded.
                updateNumTasks();

                // we want to only obtain lock when we can
                while (!done && suspended) {
                    // During suspension, wake up regularly and recheck the state.
                    try {
                        if (DEBUG) Msg.debug("SyncThread is suspended; waiting");
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        Msg.error(e);
                        return;
                    }
                }
                if (done) return;
            }

            // Now release the synchronize lock
            if (done) 
                break;
            
            // We have a set of tasks that do not return until they have finished
            // so they are appropriate to run with a sync block
            syncThreadRunnable.reset();

            // Each run call takes the module lock. With per-task locking it runs one task and
            // returns, so other threads can take the lock between tasks; otherwise the whole batch
            // runs under one hold.
            while (!syncThreadRunnable.done()) {
                ReentrantLock l = module.getLock(); 
                l.lock();
                try {
                    syncThreadRunnable.run();
                } finally {
                    l.unlock();
                }
            }
        }
    }

	private void taskDebugMsgs() {
		if (Msg.debug2()) { // using a guard here so that we only spin over the collections when we are debugging
            Msg.debug2("Running SyncThread for: {0} with {1} tasks, nextTasks: {2}",
            		getName(), String.valueOf(scheduledTasks.size()), String.valueOf(nextTasks.size()));
            // we do not lock here for a couple of reasons:
            //   - the be confused / wrong logging does not matter
            //   - exceptions should not occur
            //   - we are holding a lock because of wait
            for (ScheduledTask task : scheduledTasks) {
            	String className = task.runnable.getClass().getName();
        		Msg.debug2("Sched: {0}", className);
            	
            }
            for (ModuleRunnable task : nextTasks) {
            	String className = task.getClass().getName();
        		Msg.debug2("Next: {0}", className);
            	
            }
		}
	}
    
    private int getNumTasks() {
        return numTasks;
    }
    
    private void updateNumTasks() {
        assert Thread.holdsLock(lock) : Msg.format("Not holding lock for syncThread: {0}", getPath());
        this.numTasks = tasks.size() + scheduledTasks.size();
    }

    /**
     * The SyncThread queue events that should be run synchronously.
     */
    @Override
    public final void schedule(ModuleRunnable runnable) {
        if (DEBUG) { Msg.debug("Scheduling " + runnable); }
        synchronized (lock) {
            tasks.add(runnable);
            updateNumTasks();
            // now that the module is started go ahead and start
            // the syncThread
            if (module.isStarted() && !threadStarted) {
                // we need to catch the IllegalThreadStateException in the event of a thread
                // being started twice.
                try {
                    start();
                } catch (IllegalThreadStateException e) {
                    // already started; ignore
                }
            }
            // Wakes the sync thread from an untimed or timed wait so it sees the new task at once.
            lock.notify();
        }
    }

    public final void schedule(Timestamp when, ModuleRunnable runnable) {
        scheduleCancellable(when, runnable);
    }
    
    public Cancellable scheduleCancellable(Timestamp when, ModuleRunnable runnable) {
        // Only timestamps of type 0 are accepted.
        if( when.getType() != 0 ) {
            throw new IllegalArgumentException("Provided timestamp not a TIMESTAMP, cannot schedule");
        }
        
        int curUid;
        // uid is taken under the lock so concurrent callers get distinct, increasing tie-breakers.
        synchronized( lock ) {
            curUid = uid;
            uid++;
        }
        
        final ScheduledTask task = new ScheduledTask(when, runnable, curUid);
        // The task is not put in scheduledTasks here but queued as an ordinary task, so only the
        // sync thread adds to the queue that doRun reads. A cancel before this runs means it is
        // never added; a cancel after it is dropped when it is dequeued.
        schedule(new ModuleRunnable() {
            @Override
            public void run() throws EvalException {
                if( task.enabled() ) scheduledTasks.add(task);
            }
        });
        return task;
    }
    
    /**
     * Shutdown the SyncThread, and join it if it is still running.
     */
    void shutdownAndJoin() {
        // Set under the lock with a notify so an idle wait returns and sees done.
        synchronized (lock) {
            done = true;
            lock.notify();
        }
        // The join has a timeout, so this may return while a task is still running.
        Util.join(this, CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_JOIN_TIMEOUT);
    }

    /**
     * Put any statistics gathering in here.
     */
    void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        // Reads the volatile count without the lock, so it may lag the lists slightly.
        snapshot.addModuleStat("mtsq", syncThreadPath.toString(), getNumTasks());
    }

    /**
     * Put any statistics gathering in here.
     */
    public String schedulerStatus() {
        return Msg.format("scheduler={0}; scheduledTasks={1}; tasks={2}; nextTasks={3}; tasksExecuted={4}",
            syncThreadPath,
            scheduledTasks.size(),
            tasks.size(),
            nextTasks.size(),
            tasksExecuted);
    }

    /**
     * Delegate to the enclosing module
     */
    @Override
    public Path getPath() {
        return syncThreadPath;
    }

    /**
     * Delegate to the enclosing module
     */
    @Override
    public long incrementTupleId() {
        return module.incrementTupleId();
    }

    /**
     * Delegate to the enclosing module
     */
	@Override
	public ReentrantLock getLock() {
		return module.getLock();
	}

	/**
	 * Delegate to the enclosing module
	 */
    @Override
	public void checkExceptions() throws EvalException {
		module.checkExceptions();		
	}
}
