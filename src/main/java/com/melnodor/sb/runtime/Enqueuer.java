/*
 * Feeds tuples into one stream of a module, each inside a transaction and under the parallel
 * root's lock. init looks up the stream metadata and queues artifact tasks. Their completion
 * callback fills in the buffer data class, the to-internal transformer and the enqueue data class,
 * so enqueueing depends on that callback having run. The public entry points take the lock, then
 * either pass a data-class tuple straight on or decode serialized bytes into the buffer data class
 * one tuple at a time. The subclass's enqueueImpl does the delivery. External enqueues first pass
 * externalEnqueueOK, which checks the stream kind, container state and enqueue status.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.Transaction;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ApplicationNotRunningException;
import com.melnodor.sb.sbd.EnqueueDisabledException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Base class for all classes that enqueue tuples within the container.
 */
public abstract class Enqueuer  {
    
    /**
     * The module's path with the stream name appended.
     */
    private final Path path;
    private StreamInfo streamInfo;
    private final Module module;
    /**
     * This field and the next two stay null until init's completion callback assigns them.
     */
    private DataClassBase bufferDC;
    private DataClassBase enqDC;
    private FieldTransformer transformer;
    /**
     * Scratch buffer that starts at 1024 bytes in native order and is reused across calls, which
     * the parallel root's lock serializes.
     */
    private final ByteOrderedDataOutput enqueueData = new ByteOrderedDataOutput(1024,
            ByteOrder.nativeOrder());
    private final CaptureTransformStrategy strategy;
    /**
     * "Stream: " followed by the path, used to name every transaction this enqueuer opens.
     */
    private final String transactionName;
    
    public Enqueuer(Module module, String streamName, CaptureTransformStrategy transformStrategy) {
        this.module = module;
        this.path = module.getPath().child(streamName);
        strategy = transformStrategy;
        transactionName = "Stream: " + path.toString();
        // Checked only with assertions enabled: a subclass must be top-level or a static nested
        // class.
        assert this.getClass().getEnclosingClass() == null || Modifier.isStatic(this.getClass().getModifiers()): "sub-class of Enqueuer MUST NOT be a non-static inner class";
    }
    
    public void init()  throws StreamBaseException {
        // The RAW stream info supplies the schema for the transformers, while streamInfo is looked
        // up with the configured strategy.
        StreamInfo rawInfo = module.getMetaData().getStream(path.getLastComponent(), CaptureTransformStrategy.RAW);
        streamInfo = module.getMetaData().getStream(path.getLastComponent(), strategy);
        
        assert streamInfo != null : Msg.format("StreamInfo is null for: {0}", path);

        final CaptureManager cm = module.getCaptureManager();
        assert(cm != null);
        
        Schema scm = rawInfo.getProps().getSchema();
        ArtifactTaskManager artifactTaskManager = MainModule.getArtifactTaskManager();
        artifactTaskManager.makeFullTransformerFromInternalTasks(cm, strategy, scm);
        artifactTaskManager.makeFullTransformerToInternalTasks(cm, strategy, rawInfo.getProps().getSchema());
        artifactTaskManager.makeSharedDataClassTask(scm);
        // Runs once the artifact tasks finish; if a transformer lookup returns null, the plain
        // data class for the schema is used instead.
        artifactTaskManager.addCompletionTask(() -> {
            FieldTransformer fromInternalTrans = cm.getFullTransformerFromInternal(strategy, scm);
            bufferDC = fromInternalTrans == null ? DataClassFactories.getDataClass(scm) : fromInternalTrans.newOutputDataClass();
            transformer = cm.getFullTransformerToInternal(strategy, rawInfo.getProps().getSchema());
            enqDC = transformer == null ? DataClassFactories.getDataClass(scm) : transformer.newOutputDataClass();
        });
    }

    public Path getPath() {
        return path;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    protected DataClassBase getBufferDataClass() {
        return bufferDC;
    }

    protected void enqueue(byte[] buffer, ByteArrayUtils bau, int position, int numTuples)
            throws StreamBaseException {
        module.getParallelRoot().isEnqueueOK();
        int fieldOffset = 0;
        // Each pass decodes one tuple at position and moves on by the returned offset. For
        // example, two tuples of 40 and 52 bytes starting at 8 are read at 8 and then at 48.
        for (int i = 0; i < numTuples; i++) {
            fieldOffset = bufferDC.populateFromBytes(buffer, bau, position, module.getEnv());
            // The tuple id is advanced before each tuple is handed on.
            module.getParallelRoot().incrementTupleId();
            // The same bufferDC is refilled for every tuple, so enqueueImpl must not keep it past
            // the call.
            enqueueImpl(bufferDC, transformer, enqDC);
            position += fieldOffset;
        }
    }

    protected void enqueue(DataClassBase dataClass)
            throws StreamBaseException {
        module.getParallelRoot().isEnqueueOK();
        module.getParallelRoot().incrementTupleId();
        // The caller's data class is passed on as is, without going through bufferDC.
        enqueueImpl(dataClass, transformer, enqDC);
    }

    protected abstract void enqueueImpl(DataClassBase dataClass,
            FieldTransformer transformer, DataClassBase enqueueDC)
            throws StreamBaseException;

    public ParallelModule getParallelRoot() {
        return module.getParallelRoot();
    }
    
    public Module getModule() {
    	return module;
    }

    public void enqueue(List<? extends Tuple> tuples)
            throws StreamBaseException {
        // The lock is held across the whole list so its tuples go in order. Each tuple still gets
        // its own transaction through enqueueTuple, which takes the same lock again, so this
        // relies on the lock being reentrant.
        Lock l = getParallelRoot().getLock();
        l.lock();
        try {
            for (int i = 0; i < tuples.size(); ++i) {
                enqueueTuple(tuples.get(i));
            }
        } finally {
            l.unlock();
        }
    }
    
    /**
     * Enqueue one tuple.
     * @param tuple The Tuple to send. 
     * @throws StreamBaseException
     */
    public void enqueue(Tuple tuple)
        throws StreamBaseException {
        Lock l = getParallelRoot().getLock();
        l.lock();
        try {
            enqueueTuple(tuple);
        } finally {
            l.unlock();
        }
    }
    
    private void enqueueTuple(final Tuple tuple)
        throws StreamBaseException {

        // Locks again because this is also reached from paths that already hold the lock.
        final Lock l = getParallelRoot().getLock();
        l.lock();
        try {
            new AbstractTransaction(transactionName, module.getTransactionIsolationLevel()) {
                @Override public void executeTaskImpl() throws StreamBaseException {
                    // Data-class tuples skip serialization and go straight to
                    // enqueue(DataClassBase).
                    if (tuple instanceof DataClassTupleBase){
                        Enqueuer.this.enqueue(((DataClassTupleBase)tuple).getDataClass());
                    } else {
                        // The scratch buffer is rewound and refilled with this one tuple, then
                        // decoded in the tuple's own byte order.
                        Enqueuer.this.enqueueData.setPosition(0);
                        tuple.serialize(Enqueuer.this.enqueueData);
                        Enqueuer.this.enqueue(Enqueuer.this.enqueueData.getBuffer(), ByteArrayUtils.get(tuple.getByteOrder()), 0, 1);
                    }
                    // Runs inside the transaction, so an error raised here ends in the rollback
                    // handled below.
                    Enqueuer.this.module.checkExceptions();
                }
            }.executeTask();
        } catch (Transaction.InvocationRunException e) {
            assert e.getCause() != null : e;
            // A rollback is only logged at debug level and not rethrown, so the caller returns
            // normally.
            Msg.debug("Transaction rolled back because of {0}", e.getCause().getLocalizedMessage());
        } finally {
            l.unlock();
        }
    }
    
    public void enqueue(final ChannelBuffer buffer, final int numTuples)
            throws StreamBaseException {
        Lock l = getParallelRoot().getLock();
        // Taken before the buffer is copied, because the else branch writes into the shared
        // enqueueData.
        l.lock();
        byte[] array;
        final int position;
        if (buffer.hasArray()) {
            // Use the buffer's backing array directly.
            array = buffer.array();
            // A heap buffer is read in place. For example, arrayOffset 16 and position 4 start
            // decoding at index 20, and the buffer's position is left unchanged.
            position = buffer.arrayOffset() + buffer.position();
        } else {
            // Move the buffer's contents to our ByteOrderedDataOutput, which
            // will grow as necessary.
            enqueueData.setPosition(0);
            // Grows the scratch buffer to fit the remaining bytes; the following get copies them
            // and advances the buffer's position.
            enqueueData.advance(buffer.remaining());
            buffer.get(enqueueData.getBuffer(), 0, buffer.remaining());
            array = enqueueData.getBuffer();
            position = 0;
        }
        try {
            new AbstractTransaction(transactionName, module.getTransactionIsolationLevel()) {
                @Override public void executeTaskImpl() throws StreamBaseException {
                    // The source buffer's own byte order picks the ByteArrayUtils used to decode.
                    Enqueuer.this.enqueue(array, ByteArrayUtils.get(buffer.order()), position, numTuples);
                    Enqueuer.this.module.checkExceptions();
                }
            }.executeTask();
        } catch (Transaction.InvocationRunException e) {
            assert e.getCause() != null : e;
            Msg.debug("Transaction rolled back because of {0}", e.getCause().getLocalizedMessage());
        } finally {
            l.unlock();
        }
    }

    /**
     * Schedules a ModuleRunnable to enqueue a tuple.  This wrapper catches
     * a StreamBaseException while enqueueing and only logs it.
     * @param t The Tuple to enqueue.
     */
    public void scheduleTuple(final Tuple t) {
        final ParallelModule pm = getParallelRoot();
        // Returns at once; the tuple is enqueued later, when the parallel module runs the
        // runnable.
        pm.schedule(new ModuleRunnable() {
            @Override
            public void run() throws EvalException {
                try {
                    Lock l = pm.getLock();
                    l.lock();
                    try {
                        // Checked under the lock. When enqueueing is not allowed, the tuple is
                        // dropped with a message that is debug-level if the module is stopped and
                        // a warning otherwise.
                        if (pm.canEnqueue()) {
                            Enqueuer.this.enqueue(t);
                        } else {
                            Msg.debugOrWarn(pm.isStopped(),
                                "Unable to enqueue Tuple to stream: {0}", Enqueuer.this.getStreamInfo().getProps().getPath());
                        }
                    } finally {
                        l.unlock();
                    }
                } catch (StreamBaseException e) {
                    // Enqueue failures are logged the same way and never reach the caller of
                    // scheduleTuple.
                    Msg.debugOrWarn(pm.isStopped(),
                        "Exception while enqueueing Tuple to stream: {0}: {1}",
                        Enqueuer.this.getStreamInfo().getProps().getPath(),
                        ErrorFormatter.format(e));
                }
            }
            
        });
    }
    
    public void externalEnqueue(List<Tuple> tuples, int clientType,
            ByteString connectionId)
            throws StreamBaseException {      
        ParallelModule pm = getParallelRoot();
        Lock l = pm.getLock();
        l.lock();
        try {
            // Checked under the same lock as the enqueue. A false result drops the tuples without
            // an error.
            if (externalEnqueueOK(clientType, connectionId)) {
                enqueue(tuples);
            }
        } finally {
            l.unlock();
        }
    }    

    public void externalEnqueue(Tuple tuple, int clientType, ByteString connectionId)
        throws StreamBaseException {
        ParallelModule pm = getParallelRoot();
        Lock l = pm.getLock();
        l.lock();
        try {
            if (externalEnqueueOK(clientType, connectionId)) {
                enqueue(tuple);
            }
        } finally {
            l.unlock();
        }
        
    }
    
    /**
     * Do all the necessary checks so that an external client may enqueue
     * a Tuple to this stream
     * @return true, if the Tuple(s) may be enqueued.
     * @param clientType
     * @param connectionId
     * @throws StreamBaseException
     */
    public boolean externalEnqueueOK(int clientType, ByteString connectionId)
        throws StreamBaseException {

        ParallelModule pm = getParallelRoot();
        
        StreamInfo streamInfo = getStreamInfo();
        Container c = pm.getMainModule().getContainer();
        
        // The wait happens first, and its result is used only in the shutdown test below.
        boolean running = pm.waitForStart();
    
        // Some StreamBaseExceptions can be thrown from outside the container, 
        //  we're essentially throwing them directly to the external client.
        if (!streamInfo.isInputStream()) {
            throw new StreamBaseException("Cannot enqueue to non-input stream " 
                    + Util.quote(streamInfo
                            .getProps().getQualifiedName())
                    + " (it has an upstream operator)");
        } else if (   clientType == 0 && streamInfo.isInternallyGenerated()) {
            throw new StreamBaseException(
                    "Unable to enqueue on internal stream: "
                            + streamInfo.getProps().getQualifiedName());
        }

        // nothing is enqueued once the container is shut down or stopped
        if (c.getContainerManager().isShutdown() || !running && pm.isStopped()) {
            return false;
        }
        
        // Any other state that does not allow enqueueing is reported to the client as not running.
        if (!pm.canEnqueue()) {
            Msg.debug("Container {0} in state {1}", c.getName(), pm.getState());
            throw new ApplicationNotRunningException(
                    Msg.format("Container {0} is not running", c.getName()));
        }

        // ENABLED allows the enqueue, DROP_TUPLES drops silently, DISABLED throws with the
        // connection id, and any other status throws.
        Container.StreamStatus enqueueStatus = c.getEnqueueStatus();
        if (enqueueStatus.equals(Container.StreamStatus.ENABLED)) {
            return true;
        } else if (enqueueStatus.equals(Container.StreamStatus.DROP_TUPLES)) {
            Msg.debug2("Dropping tuples for stream: {}", streamInfo.getProps()
                    .getPath());
            return false;
        } else if (enqueueStatus.equals(Container.StreamStatus.DISABLED)) {
            throw new EnqueueDisabledException(streamInfo.getProps().getPath(),
                    connectionId);
        } else {
            throw new StreamBaseException(Msg.format("Unknown Stream Status: {0}",
                    enqueueStatus));
        }
    }
}
