/*
 * Manages a nested module's run state and the machinery around it. It owns a SyncThreadManager, a
 * lock whose acquisition suspends that manager's thread, and a StreamTargetSequencer at the
 * parallel boundary. start, suspend, resume and stop move an atomic RunState between NONE,
 * RUNNING, SUSPENDED and STOPPED, and start or stop the sync thread, the sequencer and the timers
 * to match. Work is queued through schedule, which hands runnables to the sync thread manager. The
 * class also writes tuple traces to a file or to the log, and renders DataClass tuples as CSV or
 * JSON text through a reused buffer.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.appgen.TupleStringGen;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.modules.queues.StreamTargetSequencer;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LockingList;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

/*
 * Base class for nested modules that interact directly with the sequencer.
 */
public abstract class ParallelModule extends Module implements ModuleRunnableScheduler {

    private static final long serialVersionUID = -2523307857556440043L;

    /**
     * Timeout for each wait in waitForStart; after each timeout the loop re-reads the state, so a
     * state change is noticed within about 200 ms even if nothing signals the condition.
     */
    private static final int WAIT_FOR_START_INTERVAL_MS = 200;
    /**
     * Wall-clock period at which ResetProfileStateRunnable reschedules itself.
     */
    private static final int RESET_PROFILE_STATE_INTERVAL_MSEC = 2000;

    /**
     * Subclasses of ParallelModule can override this method.
     * @return the parallel region queue Data Distribution Policy
     */
    public String getParallelRegionQueueDataDistributionPolicy() {
        // These getters are called from the constructor before any subclass field initializers
        // run, so an override should return constants rather than read its own instance fields.
        return null;
    }

    /**
     * Subclasses of ParallelModule can override this method.
     * @return the parallel region queue initial buffer size
     */
    public int getParallelRegionQueueInitialBufferSize() {
        // The -1 defaults, like the null defaults, are passed unchanged to the
        // StreamTargetSequencer constructor.
        return -1;
    }

    /**
     * Subclasses of ParallelModule can override this method.
     * @return the parallel region queue max buffer size
     */
    public int getParallelRegionQueueMaxBufferSize() {
        return -1;
    }

    /**
     * Subclasses of ParallelModule can override this method.
     * @return the parallel region queue max outstanding tuples
     */
    public int getParallelRegionQueueMaxOutstandingTuples() {
        return -1;
    }

    /**
     * Subclasses of ParallelModule can override this method.
     * @return the parallel region queue max processing batch size
     */
    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return -1;
    }

    public String getParallelRegionQueueWaitStrategy() {
        return null;
    }

    /**
     * Module lock whose beforeLock hook suspends the sync thread before the lock is acquired and
     * whose afterLock hook resumes it afterwards; fairness is chosen per module path from compiler
     * properties.
     */
    private static class ParallelLockee extends ReentrantLock
    	implements LockingList.Lockee {

		private static final long serialVersionUID = 7533595763241202307L;
    	private final SyncThreadManager syncThreadManager;
    	/**
    	 * Result of the last suspendSyncThread call; beforeLock and afterLock must run in pairs so
    	 * that afterLock reads the value its own beforeLock stored.
    	 */
    	private boolean oldSuspended;

    	public ParallelLockee(
    			SyncThreadManager syncThreadManager, Path path) {
    		super(CompilerProperties.getInstance().SYSTEM.useFairLockingForPath(path));
    		this.syncThreadManager = syncThreadManager;
    	}

		public void beforeLock() {
			oldSuspended = syncThreadManager.suspendSyncThread();
		}

		public void afterLock() {
			// The thread is resumed only if this lock call did the suspending, so a thread that
			// was already suspended, for example by suspend(), stays suspended.
			if(!oldSuspended) {
				syncThreadManager.resumeSyncThread();
			}
		}
    }

    public enum RunState {
        NONE("NONE"),
        INITIALIZED("INITIALIZED"),
        RUNNING("RUNNING"),
        SUSPENDED("SUSPENDED"),
        STOPPED("STOPPED");

        private String stringRepresentation;
        RunState(String sr) {
            stringRepresentation = sr;
        }
        @Override
        public String toString() {
            return stringRepresentation;
        }
    }

    /**
     * Held in an AtomicReference so the state getters can read it from any thread without taking
     * the module lock.
     */
    private final AtomicReference<RunState> state = new AtomicReference<RunState>(RunState.NONE);
    private final SyncThreadManager syncThreadManager;
    private final ParallelLockee moduleLock;
    private final Condition suspendCondition;
    private final StreamTargetSequencer parallelBoundarySequencer;
    private TraceOptions traceOptions = new TraceOptions(false);
    /**
     * Incremented only under the module lock in incrementTupleId, but read without the lock by
     * getTupleId and traceTuple.
     */
    private long tupleId = 0L;

    /**
     * Keyed by each reporter's exact runtime class, not by any superclass or interface.
     */
    private final Map<Class<? extends StatsReporter>, List<StatsReporter>> statsReporters;
    /**
     * Created lazily by getHeapTimer; stop and suspend cancel it only if it exists.
     */
    private InternalTimer heapTimer;
    private class TraceFile implements Closeable {
        private FileOutputStream file = null;
        private GZIPOutputStream zipOutputStream = null;
        private BufferedWriter writer = null;
        private final boolean buffered;

        TraceFile(String fileName, boolean append, boolean compress, boolean buffer) throws IOException {
            // With compression the name gets a .gz suffix, so "x.sbtrace" becomes "x.sbtrace.gz",
            // and text passes through a gzip stream before reaching the file.
            if (compress) {
                file = new FileOutputStream(fileName + ".gz", append);
                zipOutputStream = new GZIPOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(zipOutputStream, "UTF-8"));
            } else {
                file = new FileOutputStream(fileName, append);
                writer = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));
            }
            buffered = buffer;
        }

        @Override
        public void close() throws IOException {
            // Closed from the outermost stream inward, so buffered text is flushed through the
            // gzip stream before the underlying file is closed.
            Util.close(writer);
            Util.close(zipOutputStream);
            Util.close(file);
        }
    }
    private TraceFile traceFile = null;

    /**
     * Clears profileState.currentMethod, then reschedules itself, so the reset repeats every
     * RESET_PROFILE_STATE_INTERVAL_MSEC for as long as it runs.
     */
    private class ResetProfileStateRunnable implements ModuleRunnable {
        private boolean afterSerialization = false;

        @Override
        public void run() throws EvalException{
            // When afterSerialization is true, the method returns without rescheduling, which ends
            // the repeating chain.
            if (afterSerialization) {
                return;
            }
            if (profileState != null) {
                profileState.currentMethod = 0;
            }

            // The next run time comes from the wall clock; a run at time t schedules the next one
            // for t + 2000 ms.
            schedule(Timestamp.msecs(0, System.currentTimeMillis() +
                    RESET_PROFILE_STATE_INTERVAL_MSEC),
                    this);
        }

    }

    /**
     * One buffer, 1024 bytes to start, in native byte order, shared by every call to
     * createTupleStringImpl and reset at each call, so each result must be turned into a string
     * before the next call.
     */
    private final ByteOrderedDataOutput createTupleStringBuffer =
        new ByteOrderedDataOutput(1024, ByteOrder.nativeOrder());
    /**
     * One ReadOnlyTupleRep per schema, re-pointed at the shared buffer on each call instead of
     * being allocated again.
     */
    private final Map<Schema, ReadOnlyTupleRep> createTupleStringCache = new HashMap<Schema, ReadOnlyTupleRep> ();
    protected ParallelModule(String name, String fullyQualifiedTypeName,
            Module parent, CaptureManager captureManager) throws StreamBaseException {
        super(name, fullyQualifiedTypeName, parent, captureManager);
        // The sync thread manager must exist before the lock, because the lock's hooks use it; the
        // condition must come from that same lock so waitForStart can await on it while holding
        // the lock.
        this.syncThreadManager = new SyncThreadManager(this);
        this.moduleLock = new ParallelLockee(syncThreadManager, getPath());
        this.suspendCondition = moduleLock.newCondition();
        this.statsReporters = new HashMap<Class<? extends StatsReporter>, List<StatsReporter>>();
        // Built last, using the overridable queue-setting getters; the conf file is passed only
        // when an environment is present.
        this.parallelBoundarySequencer = new StreamTargetSequencer(
                this,
                getStorageMethod(),
                this.getParallelRegionQueueDataDistributionPolicy(),
                this.getParallelRegionQueueInitialBufferSize(),
                this.getParallelRegionQueueMaxBufferSize(),
                this.getParallelRegionQueueMaxOutstandingTuples(),
                this.getParallelRegionQueueMaxProcessingBatchSize(),
                this.getParallelRegionQueueWaitStrategy(),
                (getEnv() == null) ? null : getEnv().getConfFile());
    }

    public final void drain() throws InterruptedException {
        // Only a RUNNING module is drained; in any other state the method returns at once.
        if(getState()!=RunState.RUNNING) /* Nothing to do */ {
            return;
        }

        // Callers must not hold this module's lock; this is checked only when assertions are
        // enabled.
        assert !getLock().isHeldByCurrentThread();

        // Clear out all the paths by first draining the children
        for (Module m : getChildren()) {
            if (m instanceof ParallelModule) {
                ((ParallelModule)m).drain();
            }
        }

        // Draining this one is simple now that we know all the children are empty.
        CountDownLatch latch = new CountDownLatch(1);
        final CountDownLatch finalLatch = latch;
        schedule(new ModuleRunnable() {
            @Override
            public void run() throws EvalException {
                // Runs after everything already scheduled on the sync thread.
                finalLatch.countDown();
            }
        });

        // Blocks until the sync thread runs the marker runnable, which means every task queued
        // before it has finished.
        latch.await();
    }

    @Override
    protected void start() {
        Msg.debug(getPath() + ": start");
        // STOPPED is final; a stopped module can never be started again.
        if(state.get() == RunState.STOPPED) {
            throw new IllegalStateException(Msg.format(
                    "{0}: Cannot restart a stopped module", new Object[]{getName()}));
        }
        // Calling start on a module that is already RUNNING does nothing.
        if(state.get() != RunState.RUNNING) {
            // The state becomes RUNNING before super.start and before the sequencer starts, so
            // canEnqueue is already true while they run.
            state.set(RunState.RUNNING);
            super.start();
            // Begins the repeating profile-state reset chain on the sync thread.
            schedule(new ResetProfileStateRunnable());
            // Start the boundary sequencer inside a transaction.
            try {
                new AbstractTransaction("start, thread id: " +
                        Thread.currentThread().getId(),
                        getTransactionIsolationLevel()) {

                    @Override
                    public void executeTaskImpl()
                            throws StreamBaseException
                    {
                        parallelBoundarySequencer.start();
                    }
                }
                .executeTask();
            }
            catch(StreamBaseException e) {
                // start declares no checked exceptions, so a failure to start the sequencer is
                // rethrown as a runtime exception.
                throw new StreamBaseRuntimeException("error setting done", e);
            }
        }
    }

    @Override
    protected void stop() {
        Msg.debug(getPath() + ": stop");
        try {
            // Only a RUNNING or SUSPENDED module shuts down its sync thread and becomes STOPPED;
            // the sync thread is joined before the state changes.
            if(state.get()==RunState.RUNNING
               || state.get()==RunState.SUSPENDED) {
                stopSyncThread();
                state.set(RunState.STOPPED);
                super.stop();
            }
        } finally {
             // The boundary sequencer is stopped only after processing has been shut down.
             parallelBoundarySequencer.stop();
             // The finally block runs in every state, including NONE, so the sequencer, the timers
             // and the trace file are always stopped or closed.
             stopTimers();

             Util.close(traceFile);
        }
    }

    /**
     * Cancels the heap timer if one exists, then, only under transactional memory, cancels the DTM
     * timer inside a transaction. A failure there is passed to
     * DtmUtils.checkForTransactionException and then logged as a notice.
     */
    private void stopTimers() {
        // The current thread's id and name are captured here to label the transaction.
        long id = Thread.currentThread().getId();
        String name = Thread.currentThread().getName();

        if(heapTimer != null) {
            heapTimer.cancelAll();
        }

        if(!getStorageMethod().isTransactionalMemory()) {
            return;
        }

        try {
            new AbstractTransaction("stop timers and queues thread id" +
                    id + ", thread name: " + name,
                    this.getTransactionIsolationLevel()) {

                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    getDtmTimer().cancelAll();
                }

            }.executeTask();
        }
        catch(Throwable t) {
            DtmUtils.checkForTransactionException(t);
            Msg.notice(t);
        }

    }

    public void stopSyncThread() {
        syncThreadManager.shutdownAndJoin();
    }

    public final boolean isStarted() {
        return state.get() == RunState.RUNNING;
    }

    public final boolean isSuspended() {
        return state.get() == RunState.SUSPENDED;
    }

    public final boolean isStopped() {
        return state.get() == RunState.STOPPED;
    }

    public final RunState getState() {
        return state.get();
    }

    protected final void setState(RunState runState) {
        state.set(runState);
    }

    /**
     * Enqueueing stays allowed while SUSPENDED; only NONE, INITIALIZED and STOPPED refuse it.
     */
    public final boolean canEnqueue() {
        RunState rs = state.get();
        return rs == RunState.RUNNING || rs == RunState.SUSPENDED;
    }

    public final boolean isDone() {
        return syncThreadManager.isDone();
    }

    /**
     * Adds this module, then recurses into each ParallelModule child. Children that are not
     * ParallelModules are skipped, and so are their descendants.
     */
    private void addAllParallelModules(ArrayList<Module> all) {
        all.add(this);
        Module[] children = getChildren();
        for(int i = 0; i < children.length; ++i) {
            if(children[i] instanceof ParallelModule) {
                ((ParallelModule)children[i]).addAllParallelModules(all);
            }
        }
    }

    @Override
    public final ParallelModule getParallelRoot() {
        return this;
    }

    /**
     * The array lists this module first, followed by each ParallelModule child's subtree in child
     * order.
     */
    public final ParallelModule[] getAllParallelModules() {
        ArrayList<Module> all = new ArrayList<Module>();
        addAllParallelModules(all);
        return all.toArray(new ParallelModule[all.size()]);
    }

    @Override
    public final InternalTimer getHeapTimer() {
        // Created on first use with no synchronization, so the first call decides which timer
        // instance is kept.
        if(heapTimer == null) {
            heapTimer = new LocalTimer(getPathString(), getTimeService());
        }
        return heapTimer;
    }

    @Override
    protected void suspend() {
        // Only a RUNNING module can be suspended. The state is set first, then the sync thread is
        // suspended and the heap timers are cancelled, before super.suspend runs.
        if (state.get() == RunState.RUNNING) {
            state.set(RunState.SUSPENDED);
            syncThreadManager.suspendSyncThread();
            if(heapTimer != null) {
                heapTimer.cancelAll();
            }
            super.suspend();
        } else {
            Msg.debug("cannot suspend parallel module: {0}, not in correct state: {1}",
                    new Object[]{getPath(), state});
        }
    }

    @Override
    protected void resume() {
        // Resuming a module that was never started acts as start.
        if (state.get() == RunState.NONE || state.get() == RunState.INITIALIZED) {
            start();
        } else {
            // A SUSPENDED module returns to RUNNING. Any state other than these three, including
            // STOPPED, is only logged at debug level.
            if (state.get() == RunState.SUSPENDED) {
                state.set(RunState.RUNNING);
                syncThreadManager.resumeSyncThread();
                super.resume();
            } else {
                Msg.debug("cannot resume parallel module: {0}, not in correct state: {1}",
                        new Object[]{getPath(), state});
            }
        }
    }
    @Override
    public void createStatSnapshot(final StatSnapshot snapshot) throws TupleException {
        // The sequencer's statistics are taken inside a transaction, then the sync thread
        // manager's, then the base class's, all into the same snapshot.
        try {
            new AbstractTransaction("Statistics Snapshot: " + getPath(),
                    getTransactionIsolationLevel()) {

                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    parallelBoundarySequencer.createStatSnapshot(snapshot);
                }
            }.executeTask();
        } catch (StreamBaseException e) {
            // A transaction failure is rethrown as a TupleException, and the later snapshot steps
            // are skipped.
            throw new TupleException(e);
        }

        syncThreadManager.createStatSnapshot(snapshot);
        super.createStatSnapshot(snapshot);
    }

    @Override
    public final ReentrantLock getLock() {
        return moduleLock;
    }

    /**
     * While the lock is held, wait for the start.
     */
    public boolean waitForStart() {
        // Precondition: the caller holds the module lock; checked only when assertions are
        // enabled.
        assert getLock().isHeldByCurrentThread() : "lock not held by current thread";
        if (state.get() == RunState.RUNNING) {
            return true;
        }
        assert state.get() != RunState.NONE : "state is NONE";
        // Loops while SUSPENDED or INITIALIZED and exits on RUNNING, STOPPED or NONE.
        while (state.get() == RunState.SUSPENDED ||
                state.get() == RunState.INITIALIZED) {
            try {
                // The timed await releases the module lock while waiting and takes it back before
                // the state is re-read.
                suspendCondition.await(WAIT_FOR_START_INTERVAL_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(Msg.format(
                        "Exception waiting for parallel module to start"), e);
            }
        }
        if (state.get() == RunState.STOPPED) {
            Msg.info("waitForStart: the module has terminated");
        } else {
            Msg.info("waitForStart: state = " + state.get());
        }

        // True only if the module ended up RUNNING; STOPPED and NONE both give false.
        return state.get() == RunState.RUNNING;
    }

    /**
     * Return whether the module is not stopped; the module lock must be held.
     */
    public boolean isEnqueueOK() {
        // Unlike the assertion checks elsewhere, this lock check runs even when assertions are
        // disabled.
        if(!getLock().isHeldByCurrentThread()) {
            throw new IllegalStateException(Msg.format(
                    "Not holding the Module lock for module: {0}", new Object[]{getPath()}));
        }
        return !isStopped();
    }

    @Override
    public void reportErrorToParent(EvalException e) {
        // The parent is told about the error before a rollback is asked of the environment.
        getParent().reportErrorToParent(e);
        getEnv().triggerRollbackIfTransactionAvailable(e);
    }

    /**
     * Tests whether tracing should be done to a given stream.
     * @param streamName the name of the stream.
     * @return true if the module should be traced to streamName;
     *     false otherwise.
     */
    public boolean shouldTrace(String streamName) {
        // With tracing on and no pattern, every stream is traced.
        if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
            if (traceOptions.streamPattern==null) {
                return true;
            }
            // find() lets the pattern match any part of the stream name.
            return traceOptions.streamPattern.matcher(streamName).find();
        }
        return false;
    }

    /**
     * Set the options for runtime tracing from a TraceOptions object
     * @param traceOptions The TraceOptions object to use
     * @throws StreamBaseException When tracing is requested but was not enabled at generation time
     */
    public void modifyRuntimeTracing(TraceOptions traceOptions) throws StreamBaseException {
        // The previous trace file is closed and dropped whenever this is called, even when the new
        // options turn tracing off.
        this.traceOptions = traceOptions;
        Util.close(traceFile);
        traceFile = null;

        Msg.debug("{0}: setupTracing: {1}", new Object[]{getPath(), traceOptions});

        if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
            // By this point the new options are already stored, so the exception leaves them in
            // place with no trace file open.
            if (!getMainModule().traceEnabled()) {
                throw new StreamBaseException
                    (Msg.format("{0}: Unable to enable tracing.  Tracing was not enabled at generation time",
                                new Object[]{getMainModule().getPath()}));
            }
            if (!Util.isEmpty(traceOptions.filenameBase)) {
                // The file name is filenameBase, then the module path with no separator, then
                // ".sbtrace"; metadata goes to the same name ending in ".sbtrace-meta".
                String filename =
                    traceOptions.filenameBase + this.getPath().toString() + ".sbtrace";
                try {
                    dumpMetaData(traceOptions.filenameBase + this.getPath().toString() + 
                                 ".sbtrace-meta", false);
                    // Appends to an existing file unless overwriteFiles is set.
                    traceFile = new TraceFile(filename, !traceOptions.overwriteFiles, 
                                              traceOptions.compress, traceOptions.buffered);
                    Timestamp now = Timestamp.now();
                    // Writes a header line that records the start time both as a timestamp and as
                    // epoch milliseconds.
                    traceFile.writer.write(
                        Msg.format("# ms since epoch, tupleid, operator/streamname, tuple-data - " +
                                   "trace started: {0} - {1}ms", now, String.valueOf(now.toMsecs())));
                    traceFile.writer.write(Util.LINE_SEPARATOR);
                }
                catch (IOException e) {
                    Msg.debug(e);
                    Msg.error("Unable to create tracefile {0}: {1}, traces will go to stdout", 
                              new Object[]{filename, e});
                    // With no trace file, traceTuple writes traces to the log through Msg.notice.
                    traceFile = null;
                }
            }
        }
    }

    /**
     * Trace a tuple, either to the tracefile or stdout.
     * @param streamName the stream the tuple is coming from or going to.
     * @param tuple a string representation of the tuple.
     */
    public void traceTuple(String streamName, String tuple) {
        // Each line holds wall-clock ms, tuple id, stream name and tuple text, separated by
        // commas.
        if (traceFile != null) {
            try {
                traceFile.writer.write(String.valueOf(System.currentTimeMillis()));
                traceFile.writer.write(",");
                traceFile.writer.write(String.valueOf(getTupleId()));
                traceFile.writer.write(",");
                traceFile.writer.write(streamName);
                traceFile.writer.write(",");
                traceFile.writer.write(tuple);
                traceFile.writer.write(Util.LINE_SEPARATOR);
                // Without buffering, each line is flushed at once, so the file stays current at
                // the cost of one flush per tuple.
                if (!traceFile.buffered) {
                    traceFile.writer.flush();
                }
            } catch (IOException e) {
                Msg.debug(e);
                Msg.error("Unable to write to tracefile {0}, traces will go to stdout", new Object[]{e});
                // After a write error the file is dropped until tracing is set up again, and the
                // tuple that failed falls through to the log output below.
                traceFile = null;
            }
        }
        if (traceFile == null) {
            Msg.notice("{0},{1},{2}", new Object[]{String.valueOf(getTupleId()), streamName, tuple});
        }
    }

    /**
     * Increment the tupleId for a Tuple coming into this module
     * @return the new value of this.tupleId
     */
    @Override
    public long incrementTupleId() {
        // The caller must hold the module lock; the increment is not atomic.
        assert getLock().isHeldByCurrentThread();
        return ++tupleId;
    }

    /**
     * Get the current value of this.tupleId
     * @return the value of this.tupleId
     */
    public long getTupleId() {
        return tupleId;
    }

    public StreamTargetSequencer getParallelBoundarySequencer() {
        return parallelBoundarySequencer;
    }

    @Override
    public void registerStatsReporter(StatsReporter rep) {
        assert rep != null;
        // The lookup uses rep.getClass(), so getStatsReporters asked for a superclass will not
        // return reporters of its subclasses.
        List<StatsReporter> list = statsReporters.get(rep.getClass());
        if (list == null) {
            list = new ArrayList<StatsReporter>();
            statsReporters.put(rep.getClass(), list);
        }
        list.add(rep);
    }

    @SuppressWarnings("unchecked")
    public <T extends StatsReporter> List<T> getStatsReporters(Class<T> reporter) {
        // Returns the live internal list, not a copy; an unknown class gets an empty immutable
        // list.
        List<T> res = (List<T>) statsReporters.get(reporter);
        if (res == null) {
            return Collections.emptyList();
        }
        return res;
    }

    @Override
    public void schedule(ModuleRunnable runner) {
    	// All scheduling goes to this module's SyncThreadManager.
    	syncThreadManager.schedule(runner);
    }

    public void schedule(Timestamp msecs, ModuleRunnable runner) {
        syncThreadManager.schedule(msecs, runner);
    }

    public Cancellable scheduleCancellable(Timestamp msecs, ModuleRunnable runner) {
        return syncThreadManager.scheduleCancellable(msecs, runner);
    }

	SyncThreadManager getSyncThreadManager() {
		return syncThreadManager;
	}

	/**
	 * Gathers status lines for this module and for every ParallelModule reached by
	 * getAllParallelModules.
	 */
	public void schedulerStatus(List<String> result) {
	    for (ParallelModule pm : getAllParallelModules()) {
	    	pm.syncThreadManager.schedulerStatus(result);
	    }
	}


    protected String createTupleStringImpl(DataClassBase dc, Schema schema, TupleStringGen.Format format) {
        ReadOnlyTupleRep tuple;
        try {
            // The data class is serialized into the reset shared buffer from offset 0, and the
            // cached rep then reads those bytes in native order.
            createTupleStringBuffer.reset();
            dc.serializeToBytes(createTupleStringBuffer, 0);
            tuple = createTupleStringCache.get(schema);
            // The first call for a schema creates and caches a rep; later calls re-point the
            // cached rep at the new buffer contents.
            if(tuple == null) {
                /* This method only gets tuples that were created via DataClass,
                 * so OK use the native byte order. */
               tuple = new ReadOnlyTupleRep(schema,
                       createTupleStringBuffer.getBuffer(), 0,
                       ByteOrder.nativeOrder());
               createTupleStringCache.put(schema, tuple);
            } else {
                tuple.reset(schema,
                            createTupleStringBuffer.getBuffer(), 0,
                            ByteArrayUtils.get(ByteOrder.nativeOrder()));
            }

        } catch (StreamBaseException e) {
            Msg.debug(e);
            // A serialization failure is returned as message text instead of being thrown.
            return Msg.format("Unable to create tuple error tuple: {0}", new Object[]{ErrorFormatter.format(e)});
        }

        switch(format) {
        // CSV and LEGACY_ERROR share one appendString call, and the format decides which of its
        // two boolean flags is set.
        case CSV:     // fall through
        case LEGACY_ERROR:
            StringBuilder buf = getTupleStringBuilder();
            TupleUtil.appendString(
                    tuple,
                    buf,
                    CSV.DEFAULT_FORMAT,
                    format == TupleStringGen.Format.LEGACY_ERROR,
                    false,
                    "null",
                    format == TupleStringGen.Format.CSV);
            return buf.toString();
        case JSON:
            // JSON output keeps null fields and uses the map form where it is available.
            return TupleJSONUtil.toJSONString(
                    tuple,
                    EnumSet.of(
                            TupleJSONUtil.Options.INCLUDE_NULL_FIELDS,
                            TupleJSONUtil.Options.PREFER_MAP));
        default:
            throw new RuntimeException(Msg.format("Unknown Tuple String Format {0}", new Object[]{format}));
        }
    }

    @Override
    public MemoryStats getMemoryStats() {
        // Memory statistics always come from the main module, not from this one.
        return getMainModule().getMemoryStats();
    }
     /**
     * Get the target time of the time service
     * @return the time service's target time
     */
    public long getTargetTime() {
        return getTimeService().getTargetTime();
    }
}
