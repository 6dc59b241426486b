/*
 * Moves tuples from producer threads to one consumer thread through a chain of RingBufferHolders.
 * Producers call publish with a Translator, which writes into the fill (tail) holder. When that
 * holder is full, growOrBlock does one of three things: it links a larger holder if enough heap is
 * free; it waits for the consumer, returning the same holder if space appears; or it grows anyway
 * on a detected deadlock or after the wait runs out. The RingBufferThread started by start()
 * drains holders in chain order, enqueuing each element in its own transaction under the scheduler
 * lock. After each batch it wakes waiting producers and records batch statistics, which
 * createStatSnapshot reports; stop() sets done and alerts the consumer.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.AlertException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.google.common.base.Throwables;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.MemoryStats;
import com.melnodor.sb.runtime.ModuleRunnableScheduler;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.stats.MovingAverage;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ResetableCountDownLatch;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A targets controller for a ParallelRegion
 */
public class StreamTargetSequencer {

    private static final Logger _LOGGER = LoggerFactory.getLogger(StreamTargetSequencer.class);

    /** Maximum number of elements processed per batch; zero or less means unlimited. */
    private final int MAX_BATCH_SIZE;

    /** The maximum number of tuples allowed to be outstanding a time. */
    final long MAX_TUPLE_COUNT;

    final String DISTRIBUTION_POLICY_NAME;

    /**
     * Passed to every RingBufferHolder this class creates, both the first one and each grown one.
     */
    private final CompilerProperties.System.QueueWaitStrategy WAIT_STRATEGY;

    /**
     * Slot count of the first holder, which starts as both the drain and the fill buffer.
     */
    private final int INITIAL_SIZE;

    /**
     * growImpl doubles the holder size until the old size equals this value, then creates holders
     * of the same size.
     */
    private final int MAX_RING_BUFFER_SIZE;

    /**
     * Consumer loop: each pass may switch to the next holder in the chain, waits for published
     * sequences, then enqueues them under the scheduler lock in batches capped by MAX_BATCH_SIZE.
     */
    private class RingBufferThread extends Thread {

        public RingBufferThread() {
            super("RingBufferThread - " + scheduler.getPath());
        }

        /**
         * Records this thread's deadlock node first, so producers blocked in isDeadlockElseWait
         * compare themselves against the consumer.
         */
        @Override
        public void run() {
            // Note our deadlock node
            targetDeadlockNode = DeadlockNode.getCurrentNode();

            // A holder's stored sequence is the last one consumed, so with a stored 41 the next
            // sequence is 42 and availableSequence starts at 41, meaning nothing is pending yet.
            RingBufferHolder drainBufferHolder = getDrainBuffer();
            long nextSequence = drainBufferHolder.getSequence() + 1L;
            long availableSequence = nextSequence - 1L;

            // Receives alerts from the disruptor framework and triggers Async Stream Target calls
            // after blocking.
            boolean exceptionOccurred = exceptionOccurredInClaim.get();
            // Without drain-before-shutdown the loop ends as soon as done is set; with it, the
            // loop ends only once done is set and every holder in the chain is empty.
            while (shouldContinueProcessing()) {
                try {
                    RingBufferHolder next = drainBufferHolder.getNext();
                    // Moves on only when the current holder is empty and has a successor. After an
                    // error this also requires that the pending range has been finished
                    // (nextSequence > availableSequence), so leftover sequences of this holder are
                    // not abandoned.
                    if ((!exceptionOccurred || nextSequence > availableSequence)
                            && next != null && drainBufferHolder.isEmpty()) {
                        drainBufferHolder = advanceDrainBuffer(next);
                        // Each holder keeps its own sequence numbering, so the next sequence is
                        // recomputed from the new holder.
                        nextSequence = drainBufferHolder.getSequence() + 1L;
                    }

                    if (!exceptionOccurred) {
                        // The returned value is the upper bound of the batch loop below. An alert
                        // raised by stop() or by publish lands in the AlertException handler.
                        availableSequence = drainBufferHolder.waitForSequence(nextSequence);
                    } else {
                        // If an exception occurred, wait with a timeout and then continue
                        // processing.
                        availableSequence = drainBufferHolder.waitForSequenceTimeout(nextSequence);
                        // After an error only one timed wait is made; clearing the flag makes
                        // later passes wait without a timeout again.
                        exceptionOccurred = false;
                    }

                    // Taken before the lock. The gap to the ready time covers lock contention and
                    // any suspension wait, and it feeds queueLatencyNanos.
                    final long batchScheduleTimeNanos = System.nanoTime(); // starting point for
                                                                           // batch processing
                    long batchReadyToRunTimeNanos, batchSize;

                    try {
                        // This lock is the scheduler's own lock, so enqueues never run at the same
                        // time as other work holding it.
                        scheduleLock.lock();
                        // a suspended region's queues keep their tuples until it resumes
                        if (scheduler instanceof ParallelModule && ((ParallelModule) scheduler).isSuspended()) {
                            ((ParallelModule) scheduler).waitForStart();
                        }
                        batchReadyToRunTimeNanos = System.nanoTime(); // the moment processing this
                                                                      // batch can begin
                        batchSize = 0L;
                        // Drains the available range one sequence at a time; it also stops early
                        // when processing should stop.
                        while (nextSequence <= availableSequence
                                && shouldContinueProcessing()) {
                            // Each dequeued element gets a fresh tuple id from the scheduler
                            // before it is enqueued.
                            scheduler.incrementTupleId();
                            // These are final copies, so the anonymous transaction can capture the
                            // current holder and sequence.
                            final RingBufferHolder drainBufferHolderFinal = drainBufferHolder;
                            final long nextSequenceFinal = nextSequence;
                            // Each element runs in its own transaction, named after the scheduler
                            // path and using the scheduler's isolation level. checkExceptions runs
                            // inside it, so a failure surfaces within that element's transaction.
                            new AbstractTransaction("Enqueue on "
                                    + scheduler.getPath().toString(),
                                    scheduler.getTransactionIsolationLevel()) {
                                @Override
                                public void executeTaskImpl() throws StreamBaseException {
                                    // Every call -must- test the exception flags
                                    drainBufferHolderFinal.enqueueElement(nextSequenceFinal);
                                    scheduler.checkExceptions();
                                }
                            }.executeTask();
                            nextSequence++;
                            batchSize++;
                            // Example: with MAX_BATCH_SIZE 100 and 250 sequences available, the
                            // loop stops after 100. The remaining 150 stay pending for the next
                            // pass. A value of 0 or less never breaks.
                            if (0 < MAX_BATCH_SIZE && MAX_BATCH_SIZE <= batchSize)
                                break;
                        }
                        // Marks everything up to the last enqueued sequence as consumed.
                        drainBufferHolder.setSequence(nextSequence - 1L);
                    } catch (Throwable ex) {
                        // Post-increment: on a failure at sequence 42 this stores 42 and moves
                        // nextSequence to 43. The outer handler then stores 43 - 1 = 42 again, so
                        // the failing element counts as consumed.
                        drainBufferHolder.setSequence(nextSequence++);
                        throw Throwables.propagate(ex);
                    } finally {
                        // Runs even on failure: releases the scheduler lock and wakes producers
                        // blocked in isDeadlockElseWait, either by resetting the latch or by
                        // notifying processDataLock, depending on USE_COUNTDOWN_LATCH.
                        scheduleLock.unlock();
                        if (USE_COUNTDOWN_LATCH) {
                            processedDataLatch.reset(
                                    1,
                                    ResetableCountDownLatch.ResetBehavior.ReleaseBlockedThreads);
                        } else {
                            synchronized (processDataLock) {
                                processDataLock.notify();
                            }
                        }
                    }

                    // Skipped when the batch threw, so failed batches never reach the moving
                    // averages.
                    final long batchCompletionTimeNanos = System.nanoTime(); // all finished enqueues
                    updateStats(batchScheduleTimeNanos, batchReadyToRunTimeNanos,
                            batchCompletionTimeNanos, batchSize);
                } catch (AlertException ex) {
                    // Moves to the head of the loop
                    drainBufferHolder.clearConsumerAlert();
                } catch (Throwable ex) {
                    // Stores the last sequence before nextSequence as consumed, logs the error,
                    // and marks the next wait as timed.
                    drainBufferHolder.setSequence(nextSequence - 1L); // consumed up to the error
                    _LOGGER.warn("Unexpected exception", ex);
                    exceptionOccurred = true;
                }
            }
            // Clears the alerts stop() raised on every holder in the chain, and saves the error
            // flag, which the next run's thread reads when it starts.
            clearConsumerAlerts();
            exceptionOccurredInClaim.set(exceptionOccurred);
        }
    }

    /**
     * Supplies the path, the schedule lock, tuple ids, the transaction isolation level, memory
     * stats and the suspension state.
     */
    private final ModuleRunnableScheduler scheduler;

    /**
     * Storage method used by createParallelStreamTarget when the caller passes none.
     */
    private final StorageMethod queueStorageMethod;

    // Used as a WorkUnit for deadlock detection.
    private DeadlockNode targetDeadlockNode;

    /**
     * Tracks if *any* exceptions occurred on the path.
     * <p>
     * NOT PROTECTED BY SEQUENCER LOCK!
     *
     * @see RingBufferThread#run()
     */
    private final AtomicBoolean exceptionOccurredInClaim = new AtomicBoolean(false);

    // If true, use CountdownLatches for deadlock detection.
    // If false, use Wait/Notify
    private static final boolean USE_COUNTDOWN_LATCH = Util.getBooleanSystemProperty(
            "streambase.runtime.stream-queue-use-countdown-latch", false);

    /**
     * Polled by the consumer loop both at the top of each pass and inside each batch.
     */
    public boolean shouldContinueProcessing() {
        if (parallelRegionQueueDrainBeforeShutdown) {
            return !done || !isEmpty();
        }
        return !done;
    }

    // Informs upstream of deadlocks caused by this component.
    public boolean isDeadlockElseWait() {
        // Called by a producer thread from growOrBlock. It compares the caller's node with the
        // consumer's node and otherwise waits up to parallelRegionQueueExpansionDelayMilliseconds
        // for the consumer's end-of-batch signal. It returns true when a deadlock is found.
        DeadlockNode sourceNode = DeadlockNode.getCurrentNode();

        if (USE_COUNTDOWN_LATCH) {
            // Utilize the Count Down Latch
            return sourceNode.isDeadlockElseAwait(
                    targetDeadlockNode,
                    processedDataLatch,
                    parallelRegionQueueExpansionDelayMilliseconds);
        } else {
            // Utilize Wait and Notify
            synchronized (processDataLock) {
                // Wait/notify needs the monitor held, matching the synchronized notify at the end
                // of each consumer batch.
                return sourceNode.isDeadlockElseWait(
                        targetDeadlockNode,
                        processDataLock,
                        parallelRegionQueueExpansionDelayMilliseconds);
            }
        }
    }

    // Notified after each processed batch
    private final Object processDataLock = new Object();

    // Reset after each processed batch
    private final ResetableCountDownLatch processedDataLatch = new ResetableCountDownLatch(1);

    // Buffer currently being drained by the consumer thread
    private RingBufferHolder drainBuffer;

    /**
     * Tail of the chain that producers publish into; it is replaced only while the write lock of
     * ringBufferLock is held.
     */
    private RingBufferHolder fillBuffer;

    /**
     * Taken from the scheduler, so the consumer's batches are serialized with the scheduler's
     * other locked work.
     */
    private final Lock scheduleLock;

    /**
     * A shared zero-length starting array, so targets.get() is never null.
     */
    private static final SequencedStreamTarget[] EMPTY = new SequencedStreamTarget[0];

    // Cannot change, but can be replaced
    private AtomicReference<SequencedStreamTarget[]> targets =
            new AtomicReference<>(EMPTY);

    /**
     * Estimated bytes per ring slot. It starts at 40, and each target created adds fieldCount*8+8;
     * targets with 3 and 5 fields give 40 + 32 + 48 = 120.
     */
    private volatile long sizePerBufferSlot = getApproximateSizeInMemory();

    // How we control execution.
    private volatile boolean done = false;

    /**
     * Base per-slot estimate, 5 * 8 = 40 bytes, before target fields are added.
     */
    public static int getApproximateSizeInMemory() {
        return 5 * 8;
    }

    /**
     * Settings are read through CompilerProperties from confFile. The path-specific ones also take
     * the scheduler path and the passed argument. A single holder of INITIAL_SIZE slots becomes
     * both the drain and the fill buffer.
     */
    public StreamTargetSequencer(
            ModuleRunnableScheduler scheduler,
            StorageMethod queueStorageMethod,
            String parallelRegionQueueDataDistributionPolicy,
            int parallelRegionQueueInitialBufferSize,
            int parallelRegionQueueMaxBufferSize,
            int parallelRegionQueueMaxOutstandingTuples,
            int parallelRegionQueueMaxProcessingBatchSize,
            String parallelRegionQueueWaitStrategy,
            ConfFile confFile) {

        this.scheduler = scheduler;
        this.queueStorageMethod = queueStorageMethod;

        this.parallelRegionQueueDrainBeforeShutdown =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueDrainBeforeShutdown(confFile);
        this.parallelRegionQueueExpansionDelayMilliseconds =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueExpansionDelayMilliseconds(confFile);
        this.parallelRegionQueueExpansionDelayReportThresholdMilliseconds =
                CompilerProperties.getInstance().SYSTEM
                        .getParallelRegionQueueExpansionDelayReportThresholdMilliseconds(confFile);
        this.parallelRegionQueuePerQueueHeapMemoryThresholdPercent =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueuePerQueueHeapMemoryThresholdPercent(confFile);

        // The ":ParallelSequence" path names this queue in aggregate stats and in log messages.
        this.path = new Path(scheduler.getPath().toString() + ":ParallelSequence");

        this.WAIT_STRATEGY = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueWaitStrategy(
                confFile, scheduler.getPath(), parallelRegionQueueWaitStrategy);

        this.MAX_BATCH_SIZE = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueMaxProcessingBatchSize(
                confFile, scheduler.getPath(), parallelRegionQueueMaxProcessingBatchSize);

        this.MAX_TUPLE_COUNT = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueMaxOutstandingTuples(
                confFile, scheduler.getPath(), parallelRegionQueueMaxOutstandingTuples);

        this.DISTRIBUTION_POLICY_NAME = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueDataDistributionPolicy(
                confFile, scheduler.getPath(), parallelRegionQueueDataDistributionPolicy);

        this.MAX_RING_BUFFER_SIZE = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueMaxBufferSize(
                confFile, scheduler.getPath(), parallelRegionQueueMaxBufferSize);

        INITIAL_SIZE = CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueInitialBufferSize(
                confFile, scheduler.getPath(), parallelRegionQueueInitialBufferSize);

        final RingBufferHolder h = new RingBufferHolder(WAIT_STRATEGY, this, INITIAL_SIZE);
        this.drainBuffer = h;
        this.fillBuffer = h;

        this.ringBufferLock = new ReentrantReadWriteLock();
        this.scheduleLock = scheduler.getLock();
    }

    /**
     * Starts the underlying infrastructure
     */
    public void start() {
        // Resetting done allows a start after stop; each call launches a new consumer thread.
        done = false;
        new RingBufferThread().start();
    }

    /**
     * Starts the shutdown process and returns. This call is non-blocking and the shutdown process
     * may take an arbitrary amount of time to complete.
     */
    public void stop() {
        // done is set before alerting, so an alerted consumer sees done when it rechecks the loop
        // condition.
        done = true;
        alertConsumers();
    }

    /**
     * Walks the chain from the drain holder through every successor; it is false as soon as any
     * holder has data.
     */
    protected boolean isEmpty() {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            if (!h.isEmpty())
                return false;
        }

        return true;
    }

    private final MovingAverage queueLatencyNanos = new MovingAverage(0L);

    private final MovingAverage batchProcessingTimeNanos = new MovingAverage(0L);

    private final MovingAverage batchSize = new MovingAverage(0L);

    /**
     * Example: scheduled at 1000, ready at 1500 and completed at 4000 ns records a latency of 500
     * and a processing time of 2500.
     */
    private void updateStats(long batchScheduleTimeNanos, long batchReadyToRunTimeNanos,
            long batchCompletionTimeNanos,
            long batchSize) {
        queueLatencyNanos.update(batchReadyToRunTimeNanos - batchScheduleTimeNanos);
        batchProcessingTimeNanos.update(batchCompletionTimeNanos - batchReadyToRunTimeNanos);
        this.batchSize.update(batchSize);

    }

    /**
     * The largest summed queue size seen across all targets; each target tracks its own maximum
     * separately.
     */
    private final AtomicLong maxQueueSize = new AtomicLong(0L);

    // Produces the queue statistics snapshots
    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        // Sums the current queued count over all registered targets and reports each target's size
        // plus the aggregate. The nanosecond averages are divided by 1000 to give microseconds.
        long currentSize = 0L;

        for (final SequencedStreamTarget st : targets.get()) {
            final long current = st.getQueuedCount();
            final long max = st.recordCountAndGetMax(current);
            sendSizeSnapshot(snapshot, st.getPath(), current, max);
            currentSize += current;
        }

        // The read and the set are separate steps, not a compare-and-set.
        long maxSize = maxQueueSize.get();
        if (maxSize < currentSize) {
            maxQueueSize.set(currentSize);
            maxSize = currentSize;
        }
        final Path path = getPath();
        sendSizeSnapshot(snapshot, path, currentSize, maxSize);
        createNonZeroStatSnapshot(snapshot, path, "mbpt", getAvgBatchProcessingTimeNanos() / 1000L);
        createNonZeroStatSnapshot(snapshot, path, "mltq", getAvgQueueLatencyNanos() / 1000L);
        createNonZeroStatSnapshot(snapshot, path, "mbps", getAvgBatchSize());
    }

    public void sendSizeSnapshot(StatSnapshot snapshot, final Path path, final long current, final long max)
            throws TupleException {
        assert current <= max;
        // The maximum is always added, while the current size goes through the sendZeroStats
        // filter.
        snapshot.addQueueStat("mimq", path.toString(), max);
        createNonZeroStatSnapshot(snapshot, path, "micq", current);
    }

    protected long getAvgBatchProcessingTimeNanos() {
        return batchProcessingTimeNanos.get();
    }

    protected long getAvgQueueLatencyNanos() {
        return queueLatencyNanos.get();
    }

    protected long getAvgBatchSize() {
        return batchSize.get();
    }

    // The value is only added when StatSnapshot.sendZeroStats allows it.
    private void createNonZeroStatSnapshot(StatSnapshot snapshot, Path path, String key, long value)
            throws TupleException {
        if (StatSnapshot.sendZeroStats(value)) {
            snapshot.addQueueStat(key, path.toString(), value);
        }
    }

    public StreamTarget createParallelStreamTarget(Path path, StreamTarget st,
            FieldTransformer fieldTransformer) {
        // Passing null makes the four-argument overload fall back to queueStorageMethod.
        return createParallelStreamTarget(path, st, fieldTransformer, null);
    }

    public StreamTarget createParallelStreamTarget(Path path, StreamTarget st,
            FieldTransformer fieldTransformer,
            StorageMethod sm) {
        // Grows the per-slot estimate once per call, before and outside the retry loop.
        sizePerBufferSlot += st.newDataClass().getFieldCount() * 8 + 8;
        if (sm == null) {
            sm = queueStorageMethod;
        }

        SequencedStreamTarget[] oldTargets, newTargets;
        SequencedStreamTarget ret;
        // Copy-on-write append: the new target's id is the old array length. If another thread
        // swapped the array in the meantime, the compare-and-set fails and the copy and the target
        // are rebuilt. Readers see either the old array or the new one.
        do {
            oldTargets = targets.get();
            final int id = oldTargets.length;
            newTargets = Arrays.copyOf(oldTargets, id + 1);
            // Transactional-memory storage selects the transaction-aware target subclass;
            // otherwise a plain SequencedStreamTarget is used.
            ret = sm.isTransactionalMemory() ? new SequencedStreamTargetTransaction(path, this, st,
                    fieldTransformer,
                    id)
                    : new SequencedStreamTarget(path, this, st, fieldTransformer, id);
            Msg.debug("*** queue: " + path + ", storage = " + sm);
            newTargets[id] = ret;
        } while (!targets.compareAndSet(oldTargets, newTargets));
        return ret;
    }

    public SequencedStreamTarget[] getTargets() {
        return targets.get();
    }

    public RingBufferHolder getDrainBuffer() {
        return drainBuffer;
    }

    /**
     * Called from the consumer loop only with the drain holder's direct successor, as the
     * assertion checks.
     */
    public RingBufferHolder advanceDrainBuffer(RingBufferHolder replacement) {

        assert replacement != null && drainBuffer.getNext() == replacement;

        drainBuffer = replacement;
        return replacement;
    }

    /**
     * Publishers share the read lock, so they publish concurrently. The write lock is taken only
     * to replace the full fill buffer.
     */
    public void publish(Translator t) {
        final Lock publishLock = ringBufferLock.readLock();
        final Lock growLock = ringBufferLock.writeLock();

        try {
            publishLock.lock();
            // Retries until publish succeeds, rereading fillBuffer each time, because a false
            // result means holder h was full.
            for (RingBufferHolder h = fillBuffer; !h.publish(t); h = fillBuffer) {
                try {
                    // Upgrade
                    publishLock.unlock();
                    growLock.lock();
                    // Only us / reserved
                    if (h == fillBuffer) {
                        // growOrBlock may hand back the same holder when space freed up, in which
                        // case nothing is chained.
                        fillBuffer = growOrBlock(h);
                        if (fillBuffer != h) {
                            // Links the new holder after h and alerts the consumer, so it stops
                            // waiting on h and moves to the new holder once h is empty.
                            h.extendBufferChain(fillBuffer);
                            h.alertConsumer();
                        }
                    }
                    // else race condition, possibly already updated
                    // by another thread.
                } finally {
                    // Always downgrade
                    publishLock.lock(); // Must hold until current publish is complete
                    growLock.unlock();
                }
            }
        } finally {
            publishLock.unlock();
        }
    }

    /**
     * Attempt to expand the current ring buffer if the current ring buffer is full and there is
     * heap memory available, or return the old ring if space freed up while waiting
     *
     * @param old
     *            The ring buffer to test for expandability
     * @return A larger ring buffer or the old ring buffer depending upon available heap space.
     */
    public RingBufferHolder growOrBlock(RingBufferHolder old) {
        // If there is heap space, grow the ring.
        if (canRingGrow(old)) {
            // Enough heap is free, so this grows without waiting.
            return growImpl(old);
        }
        // Otherwise, block unless a deadlock is detected
        long startTime = System.nanoTime();
        // Blocks the producer until the consumer finishes a batch or the expansion delay expires.
        if (isDeadlockElseWait()) {
            // If a deadlock is detected, grow anyway.
            return growImpl(old);
        }
        // Seems like there spaces freed up - completed waiting
        else if (!old.isFull()) {
            // A threshold of 0 disables this report; otherwise the wait must exceed it.
            if (parallelRegionQueueExpansionDelayReportThresholdMilliseconds != 0) {
                long durationMS = (System.nanoTime() - startTime) / 1_000_000;
                if (durationMS > parallelRegionQueueExpansionDelayReportThresholdMilliseconds) {
                    _LOGGER.warn(String.format(
                            "Queue %s was full at size %d, but acquired space after waiting %d MS",
                            path,
                            approximateRingSpace(old),
                            durationMS));
                }
            }
            return old;
        }

        // The consumer did not free space within the delay, so the queue grows with a warning.
        _LOGGER.warn(
                "Queue: \"{}\" expanding by {} tuples because the consumer is slower than the producer. "
                        + "Waited up to {} milliseconds (actually {}).",
                getPath(), old.getBufferSize(), parallelRegionQueueExpansionDelayMilliseconds,
                (System.nanoTime() - startTime) / 1e6);

        return growImpl(old);
    }

    /**
     * Doubles the size, for example 1024 to 2048. Once the old size equals MAX_RING_BUFFER_SIZE,
     * the new holder has the same size, so the chain still lengthens while holders stop getting
     * larger.
     */
    private RingBufferHolder growImpl(RingBufferHolder old) {
        final int oldSize = old.getBufferSize();
        if (oldSize == MAX_RING_BUFFER_SIZE) {
            _LOGGER.warn(
                    "The queue for the parallel region {} has reached its maximum size (approximately {} bytes)",
                    scheduler.getPath(), approximateRingSpace(old));

            return new RingBufferHolder(WAIT_STRATEGY, this, oldSize);
        } else {
            return new RingBufferHolder(WAIT_STRATEGY, this, 2 * oldSize);
        }
    }

    /**
     * Returns the number of bytes approximately represented by the passed ring.
     */
    private long approximateRingSpace(RingBufferHolder old) {
        // The int slot count times the long per-slot estimate gives a long: 1024 slots × 120 bytes
        // = 122,880.
        int numSlots = old.getBufferSize();
        return numSlots * sizePerBufferSlot;
    }

    /**
     * Determines whether additional heap memory can be allocated for a ring
     *
     * @param old:
     *            the old ring
     * @return: true if there is enough free space to make the ring a larger size.
     */
    private boolean canRingGrow(RingBufferHolder old) {
        // Usable memory is free heap plus heap not yet claimed. Example: 200 MB free, 1000 MB max
        // and 600 MB total give 600 MB; at 10 percent the limit is 60 MB. The division by 100
        // happens first, so the remainder is dropped.
        final MemoryStats memStats = scheduler.getMemoryStats();
        final long availableMemory = memStats.getFreeMemory()
                + (memStats.getMaxMemory() - memStats.getTotalMemory());
        final long spaceUsed = approximateRingSpace(old);
        return spaceUsed < availableMemory / 100 * parallelRegionQueuePerQueueHeapMemoryThresholdPercent;

    }

    private final Path path;

    public Path getPath() {
        return path;
    }

    /**
     * Reached only from the end of the consumer loop, through the whole chain.
     */
    private void clearConsumerAlerts() {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            h.clearConsumerAlert();
        }
    }

    /**
     * Alerts every holder in the chain, because the consumer may be waiting on any of them.
     */
    private void alertConsumers() {
        for (RingBufferHolder h = getDrainBuffer(); h != null; h = h.getNext()) {
            h.alertConsumer();
        }
    }

    /* configuration */

    private final boolean parallelRegionQueueDrainBeforeShutdown;

    /**
     * Upper bound for each producer wait in isDeadlockElseWait before the ring grows anyway.
     */
    private final int parallelRegionQueueExpansionDelayMilliseconds;

    /**
     * Waits longer than this are logged when space is later found; 0 turns the report off.
     */
    private final long parallelRegionQueueExpansionDelayReportThresholdMilliseconds;

    /**
     * Percentage of usable heap that a single ring's estimated size must stay under to grow
     * without waiting.
     */
    private final int parallelRegionQueuePerQueueHeapMemoryThresholdPercent;

    /**
     * Read side is taken by publishers; write side guards replacing fillBuffer.
     */
    private final ReadWriteLock ringBufferLock;

    public boolean isParallelRegionQueueDrainBeforeShutdown() {
        return parallelRegionQueueDrainBeforeShutdown;
    }

    public int getParallelRegionQueueExpansionDelayMilliseconds() {
        return parallelRegionQueueExpansionDelayMilliseconds;
    }

    public long getParallelRegionQueueExpansionDelayReportThresholdMilliseconds() {
        return parallelRegionQueueExpansionDelayReportThresholdMilliseconds;
    }

    public int getParallelRegionQueuePerQueueHeapMemoryThresholdPercent() {
        return parallelRegionQueuePerQueueHeapMemoryThresholdPercent;
    }

    public String getParallelRegionQueueDataDistributionPolicy() {
        return DISTRIBUTION_POLICY_NAME;
    }

    public int getParallelRegionQueueInitialBufferSize() {
        return INITIAL_SIZE;
    }

    public int getParallelRegionQueueMaxBufferSize() {
        return MAX_RING_BUFFER_SIZE;
    }

    public long getParallelRegionQueueMaxOutstandingTuples() {
        return MAX_TUPLE_COUNT;
    }

    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return MAX_BATCH_SIZE;
    }

    public CompilerProperties.System.QueueWaitStrategy getParallelRegionQueueWaitStrategy() {
        return WAIT_STRATEGY;
    }

}
