/*
 * Feeds tuples from one container's module into a stream target of another module synchronously.
 * enqueueImpl runs on the sender's thread under the lock of the destination's parallel root, so
 * the destination's own processing is held off while the tuple is handled. newDataClass gives
 * senders an instance of the class that the target side will read first.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A container connection that processes each tuple in the destination at once, on the source's
 * thread, holding the lock of the destination's parallel region.
 */
class SynchronousContainerConnection extends RuntimeContainerConnection {
    private final StreamTarget downstream;

    SynchronousContainerConnection(Module destModule, StreamTarget downstream,
                                   ContainerManager.ConnectionPredicate predicate, Path path,
                                   FieldTransformer fieldTransformer) {
        super(destModule, downstream, predicate, path, fieldTransformer);
        this.downstream = downstream;
    }

    @Override
    protected void enqueueImpl(DataClassBase dc) throws EvalException {
        // The lock belongs to the destination's parallel root, not to this connection. All work in
        // that region is therefore serialized with tuples arriving here. Because the lock is
        // reentrant, a thread that already holds it does not block on it again.
        ReentrantLock lock = getDestinationModule().getParallelRoot().getLock();
        lock.lock();
        try {
            // The tuple id is advanced under the same lock as the enqueue. Ids and processing
            // therefore stay in step even with several senders.
            getDestinationModule().getParallelRoot().incrementTupleId();
            downstream.enqueue(dc);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public DataClassBase newDataClass() {
        // When a field transformer is present, the sender fills the transformer's input class
        // rather than the downstream's class. Without one, it fills the downstream's own class.
        return getFieldTransformer().isPresent() ? getFieldTransformer().get().newInputDataClass()
            : downstream.newDataClass();
    }

    @Override
    public String toString() {
        return "SynchronousContainerConnection [downstream=" + downstream + "] ->" + super.toString();
    }
}
