package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.Sequence;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link StreamTarget} API, that puts tuples into an LMAX Disruptor RingBuffer,
 * and when those tuples are dequeued (read from the RingBuffer) they are placed into the regular
 * streaming dispatcher chain.
 */
public class SequencedStreamTarget implements StreamTarget {
    private static final Logger logger = LoggerFactory.getLogger(SequencedStreamTarget.class);

    protected final Path path;
    protected final StreamTargetSequencer sequencer;
    private final StreamTarget delegate;
    private final Translator translator;
    private final Sequence enqueueCount = new Sequence(0L);
    private final Sequence dequeueCount = new Sequence(0L);
    private final Sequence maxCount = new Sequence(0L);
    
    public SequencedStreamTarget() {
        path = null;
        sequencer = null;
        delegate = null;
        translator = null;
    }
    
    /**
     * Constructor
     * @param path Server path for this QueueTarget
     * @param streamTargetSequencer sequencer that publishes into the ring buffer
     * @param delegate The StreamTarget being wrapped
     * @param fieldTransformer FieldTransformer provided by the annotated graph node
     * @param queueIndex index of this queue, passed to the translator
     */
    public SequencedStreamTarget(Path path, StreamTargetSequencer streamTargetSequencer, StreamTarget delegate, 
            FieldTransformer fieldTransformer, int queueIndex) {
        this.path = path;
        this.sequencer = streamTargetSequencer;
        this.delegate = delegate;
        this.translator = new Translator(queueIndex, fieldTransformer);
    }

    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        // A limit of 0 or less disables the check. The test is strict: with a limit of 100 and 100
        // queued, this enqueue goes through to 101, and the next one waits until the count drops
        // back to 100.
        if (sequencer.MAX_TUPLE_COUNT > 0L && getQueuedCount() > sequencer.MAX_TUPLE_COUNT) {
            String msg = String.format("Maximum number of tuples %d for queue %s has been exceeded", 
                    sequencer.MAX_TUPLE_COUNT, path);
            logger.warn(msg);
            // The wait ends only when the consumer side raises `dequeueCount` through
            // `sendIntoDelegate`.
            while (getQueuedCount() > sequencer.MAX_TUPLE_COUNT) {
                sequencer.isDeadlockElseWait(); 
            }
        }
        doEnqueue(dc);
    }
    
    protected void doEnqueue(DataClassBase dc) {
        translator.prepareForPublish(dc);
        sequencer.publish(translator);
        // The count rises after publishing, so a consumer may dequeue first and `getQueuedCount`
        // can briefly read one less, down to -1.
        enqueueCount.incrementAndGet();
    }

    public long getQueuedCount() {
        return enqueueCount.get() - dequeueCount.get();
    }
    
    /**
     * Subtracts the reported number of queued tuples from both the enqueue and dequeue
     * counters. If the number exceeds the previous one, it's saved as the high water mark.
     * @param queuedCount
     * @return the high water mark of queued tuples for this path
     */
    public long recordCountAndGetMax(long queuedCount) {
        // Subtracting the same amount from both counters keeps the difference. With enqueue 10 and
        // dequeue 7, recording 3 leaves 7 and 4, still 3 queued.
        enqueueCount.addAndGet(-queuedCount);
        dequeueCount.addAndGet(-queuedCount);
        long old = maxCount.get();
        
        if (queuedCount > old) {
            maxCount.set(queuedCount);
            old = queuedCount;
        }
        return old;
    }
    
    public void sendIntoDelegate(DataClassBase dc) throws EvalException {
        delegate.enqueue(dc);
        // Counted only after the delegate accepts the tuple. If it throws, the tuple still counts
        // as queued.
        dequeueCount.incrementAndGet();
    }

    @Override
    public DataClassBase newDataClass() {
        return delegate.newDataClass();
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return MessageFormat.format("Parallel Stream ''{0}'' in region ''{1}''", 
                delegate.getPath(), sequencer.getPath());
    }

    public boolean isTransactional() {
        return false;
    }
}
