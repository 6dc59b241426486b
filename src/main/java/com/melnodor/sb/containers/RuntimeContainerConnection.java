package com.melnodor.sb.containers;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.Optional;

/**
 * Base class for a connection from one {@link com.melnodor.sb.runtime.Module} to
 * another.
 */
abstract class RuntimeContainerConnection extends StreamTargetImpl {
  private final com.melnodor.sb.runtime.Module destModule;
  private final ContainerManager.ConnectionPredicate predicate;
  private final FieldTransformer fieldTransformer;

  /**
   * Base class for a connection from one {@link com.melnodor.sb.runtime.Module} to
   * another.
   *
   * @param destModule       Destination module node.
   * @param downstream       The {@link StreamTarget} to write to.
   * @param predicate        An optional predicate to apply to the connection.
   * @param path             StreamPath meta-data.
   * @param fieldTransformer An optional transform applied to each tuple.
   */
  protected RuntimeContainerConnection(com.melnodor.sb.runtime.Module destModule,
                                       StreamTarget downstream,
                                       ContainerManager.ConnectionPredicate predicate,
                                       Path path,
                                       FieldTransformer fieldTransformer) {
    super(path);

    assert destModule != null : this;

    this.destModule = destModule;
    this.predicate = predicate;
    this.fieldTransformer = fieldTransformer;
  }

  @Override
  public void enqueue(DataClassBase dc) throws EvalException {
    // The predicate sees the tuple before the field transform.
    if (predicate != null &&
        !predicate.evaluate(dc)) {
      return;
    }

    if (fieldTransformer != null) {
      dc = fieldTransformer.transform(dc);
    }

    // When the destination is not enabled or its parallel root refuses input, the tuple is dropped
    // without error.
    if (destModule.getEnqueueStatus() == Container.StreamStatus.ENABLED &&
        destModule.getParallelRoot().canEnqueue()) {
      enqueueImpl(dc);
    }
  }

  protected final Optional<FieldTransformer> getFieldTransformer() {
    // The transformer is optional, so null becomes an empty Optional.
    return Optional.ofNullable(fieldTransformer);
  }

  protected final com.melnodor.sb.runtime.Module getDestinationModule() {
    return destModule;
  }

  /**
   * Given predicate and output transform rule have been evaluated - enqueue this result.
   *
   * @param dc The item to enqueue.
   * @throws EvalException Exception executing.
   */
  protected abstract void enqueueImpl(final DataClassBase dc) throws EvalException;

  @Override
  public String toString() {
    return "RuntimeContainerConnection [destModule=" + destModule + ", predicate=" + predicate +
        ", fieldTransformer=" + fieldTransformer + "] ->" + super.toString();
  }
}
