/*
 * Connects one module to another through a parallel stream target, so tuples that pass the
 * inherited predicate, transform and status checks go to a queue instead of being delivered
 * directly. The queue is created once in the constructor, inside a transaction at the destination
 * parallel root's isolation level, and every later enqueueImpl call hands the tuple straight to
 * it.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

class AsynchronousContainerConnection extends RuntimeContainerConnection {
  private final StreamTarget queue;

  public AsynchronousContainerConnection(final Path queueName,
                                         final com.melnodor.sb.runtime.Module destModule,
                                         final StreamTarget downstream,
                                         final ContainerManager.ConnectionPredicate predicate,
                                         final Path connectionPath,
                                         final FieldTransformer fieldTransformer) {
    super(destModule, downstream, predicate, connectionPath, fieldTransformer);

    // The queue belongs to the destination module's parallel root. Its boundary sequencer creates
    // the queue, and the transaction uses its isolation level.
    ParallelModule parallelRoot = destModule.getParallelRoot();

    try {
      this.queue = new AbstractTransaction("creating queue " + queueName,
                                           parallelRoot.getTransactionIsolationLevel()) {
        // Create a variable to store our result.
        private StreamTarget target;

        public void executeTaskImpl() throws StreamBaseException {
          target = parallelRoot.getParallelBoundarySequencer()
              .createParallelStreamTarget(queueName, downstream, null);
        }

        // Runs the transaction, then hands back the target that executeTaskImpl stored in the
        // field.
        StreamTarget doIt() throws StreamBaseException {
          executeTask();

          return target;
        }
      }.doIt();
    } catch (StreamBaseException e) {
      // The constructor declares no checked exceptions, so a failure is rethrown unchecked with
      // the cause kept.
      throw new StreamBaseRuntimeException("error creating new queue", e);
    }
  }

  @Override
  protected void enqueueImpl(DataClassBase dc) throws EvalException {
    queue.enqueue(dc);
  }

  @Override
  public DataClassBase newDataClass() {
    // With a transformer, enqueue converts each tuple before it reaches the queue, so callers must
    // build the transformer's input type. Otherwise the queue's own type is used.
    return getFieldTransformer().isPresent() ? getFieldTransformer().get().newInputDataClass() :
        queue.newDataClass();
  }

  @Override
  public String toString() {
    return "AsynchronousContainerConnection [queue=" + queue + "] ->" + super.toString();
  }
}
