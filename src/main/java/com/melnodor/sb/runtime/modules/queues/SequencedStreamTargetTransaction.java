/*
 * Sequenced queue that mirrors each tuple into an HAQueue while it waits. Enqueue stores the tuple
 * there and then queues it. Delivery to the delegate removes it again, so the HAQueue holds
 * exactly the tuples that are queued but not yet processed. Recovered tuples come back in through
 * transactionalEnqueue, which skips the store.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * A queue between parallel regions whose tuples are also kept in transactional memory (through
 * an {@link HAQueue}) from the time they are enqueued until they have been processed, so that a
 * node taking over the partition can process the tuples still queued.
 */
public class SequencedStreamTargetTransaction extends SequencedStreamTarget {

    /**
     * Built by the constructor from this target, its path and the sequencer's distribution policy
     * name.
     */
    private final HAQueue haQueue;

    public SequencedStreamTargetTransaction(Path path, StreamTargetSequencer streamTargetSequencer,
                                            StreamTarget delegate, FieldTransformer fieldTransformer,
                                            int queueIndex) {
        super(path, streamTargetSequencer, delegate, fieldTransformer, queueIndex);
        // The distribution policy is taken from the sequencer given here.
        this.haQueue = new HAQueue(this, path, streamTargetSequencer.DISTRIBUTION_POLICY_NAME);
    }

    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        // Kept in transactional memory first, so the tuple survives a failure once queued.
        haQueue.createManagedInstance(dc);
        // Queues only after the store succeeds; if storing throws, the tuple is neither kept nor
        // queued.
        super.enqueue(dc);
    }

    /**
     * Queues a tuple recovered from transactional memory: it is already kept there, so only the
     * queueing is done.
     */
    public void transactionalEnqueue(DataClassBase dc) throws EvalException {
        // Calling enqueue here would store the tuple a second time.
        super.enqueue(dc);
    }

    @Override
    public void sendIntoDelegate(DataClassBase dc) throws EvalException {
        // Deletes only after delivery returns; if delivery throws, the tuple stays stored.
        super.sendIntoDelegate(dc);
        // Processed: no longer needs to be kept.
        haQueue.deleteManagedInstance(dc);
    }

    @Override
    public boolean isTransactional() {
        // Tells callers this target keeps its queued tuples in transactional memory.
        return true;
    }
}
