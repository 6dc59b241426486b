/*
 * Holds the runtime facts about one stream that clients and the container need. They are captured
 * at construction and then only read, except for a tuple id counter and an enqueuer built on first
 * use. forStrategy makes further views of the same stream that differ only in schema and capture
 * transform strategy. All views share the tuple id counter, but each builds its own enqueuer.
 * getEnqueuer creates that enqueuer by reflection, using double-checked locking, and runs the
 * pending artifact tasks before publishing it.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The meta data of a stream of a running module, as seen through one capture transform strategy:
 * its properties (path, schema, input/output), what clients may do with it, its container
 * connection, its generated handler and enqueuer classes, and the id of its next output tuple.
 */
public class StreamInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Module module;
    private final StreamProperties props;
    private final String schemaName;
    private final boolean dequeueable;
    private final boolean internallyGenerated;
    private final boolean multipleTargets;
    private final Module.Scope scope;
    private final Class<? extends Enqueuer> enqueuerClass;
    private final String connection;
    private final String connectionFilter;
    private final Class<? extends StreamTargetImpl> handlerClass;
    /** shared by the views of one stream through the different strategies */
    private final AtomicInteger nextTupleId;
    /**
     * Transient, so a deserialized instance starts without an enqueuer and builds one on first
     * use; volatile, so the unlocked read in getEnqueuer sees only a fully built enqueuer.
     */
    private transient volatile Enqueuer enqueuer;

    StreamInfo(Module module, StreamProperties props, String schemaName, boolean dequeueable,
               boolean internallyGenerated, boolean multipleTargets, Module.Scope scope,
               Class<? extends Enqueuer> enqueuerClass, String connection, String connectionFilter,
               Class<? extends StreamTargetImpl> handlerClass) {
        this(module, props, schemaName, dequeueable, internallyGenerated, multipleTargets, scope, enqueuerClass,
             connection, connectionFilter, handlerClass, new AtomicInteger());
    }

    private StreamInfo(Module module, StreamProperties props, String schemaName, boolean dequeueable,
                       boolean internallyGenerated, boolean multipleTargets, Module.Scope scope,
                       Class<? extends Enqueuer> enqueuerClass, String connection, String connectionFilter,
                       Class<? extends StreamTargetImpl> handlerClass, AtomicInteger nextTupleId) {
        this.module = module;
        this.props = props;
        this.schemaName = schemaName;
        this.dequeueable = dequeueable;
        this.internallyGenerated = internallyGenerated;
        this.multipleTargets = multipleTargets;
        this.scope = scope;
        this.enqueuerClass = enqueuerClass;
        // Null is stored as an empty string, so getConnection and getConnectionFilter never return
        // null.
        this.connection = connection == null ? "" : connection;
        this.connectionFilter = connectionFilter == null ? "" : connectionFilter;
        this.handlerClass = handlerClass;
        this.nextTupleId = nextTupleId;
    }

    /**
     * @return the view of this stream through the strategy, with the schema the strategy shows;
     *     null if the schema cannot be shown that way
     */
    StreamInfo forStrategy(CaptureTransformStrategy strategy, Schema schema) {
        // A null schema means the strategy cannot show the stream, and the caller gets null
        // instead of a view.
        if (schema == null) {
            return null;
        }
        // The path and the input/output flags are copied from this view, so only the schema and
        // the strategy change.
        StreamProperties p = new StreamProperties(props.getPath(), schema, props.isInputStream(),
                                                  props.isOutputStream(), strategy);
        // The counter object itself is passed on, not its value, so moving the tuple id through
        // any view advances all views. The enqueuer field starts empty in the new view.
        return new StreamInfo(module, p, schemaName, dequeueable, internallyGenerated, multipleTargets, scope,
                              enqueuerClass, connection, connectionFilter, handlerClass, nextTupleId);
    }

    public StreamProperties getProps() {
        return props;
    }

    public String getName() {
        return props.getName();
    }

    /**
     * @return the stream's properties as an XML document (for clients)
     */
    public String getStreamPropertiesXmlText() {
        return Xml.serialize(props.as_xml());
    }

    public String getSchemaName() {
        return schemaName;
    }

    public Module getModule() {
        return module;
    }

    public boolean isInputStream() {
        return props.isInputStream();
    }

    public boolean isOutputStream() {
        return props.isOutputStream();
    }

    public boolean isDequeueable() {
        return dequeueable;
    }

    public boolean isInternallyGenerated() {
        return internallyGenerated;
    }

    public boolean hasMultipleTargets() {
        return multipleTargets;
    }

    public Module.Scope getScope() {
        return scope;
    }

    /**
     * @return the container connection expression of the stream, "" for none
     */
    public String getConnection() {
        return connection;
    }

    /**
     * @return the filter expression of the container connection, "" for none
     */
    public String getConnectionFilter() {
        return connectionFilter;
    }

    public Class<? extends StreamTargetImpl> getHandlerClass() {
        return handlerClass;
    }

    /**
     * @return the id the next output tuple of the stream gets
     */
    public int getNextTupleId() {
        // Reading the id does not advance it; incrementNextTupleId moves the shared counter on by
        // one.
        return nextTupleId.get();
    }

    public void incrementNextTupleId() {
        nextTupleId.incrementAndGet();
    }

    /**
     * @return the stream's enqueuer, created and initialized on first use
     * @throws StreamBaseException if the stream cannot be enqueued to or its enqueuer cannot be built
     */
    public Enqueuer getEnqueuer() throws StreamBaseException {
        // Fast path without the lock once an enqueuer has been published.
        Enqueuer e = enqueuer;
        if (e != null) {
            return e;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads that both pass the fast path build only
            // one enqueuer.
            if (enqueuer == null) {
                // A stream without an enqueuer class cannot be enqueued to; nothing is cached, so
                // every call throws again.
                if (enqueuerClass == null) {
                    throw new StreamBaseException(Msg.format("Cannot enqueue to stream {0}", props.getPath()));
                }
                Enqueuer created;
                try {
                    // The generated class must declare a constructor taking the module, the stream
                    // name and the strategy; setAccessible lets that constructor be non-public.
                    Constructor<? extends Enqueuer> c =
                        enqueuerClass.getDeclaredConstructor(Module.class, String.class, CaptureTransformStrategy.class);
                    c.setAccessible(true);
                    created = c.newInstance(module, props.getName(), props.getCaptureTransformStrategy());
                } catch (ReflectiveOperationException ex) {
                    throw new StreamBaseException(Msg.format("Cannot create the enqueuer of stream {0}: {1}",
                                                             props.getPath(), ex), ex);
                }
                // If init or the task run throws, the field stays null and the next call starts
                // again from scratch.
                created.init();
                // The enqueuer's data classes are built by the artifact tasks it added.
                synchronized (MainModule.class) {
                    // The task manager is shared, so task runs for different streams are
                    // serialized on the MainModule class lock.
                    MainModule.getArtifactTaskManager().runTasks();
                }
                // Assigned only after init and the tasks finish, so readers on the fast path never
                // see a half-ready enqueuer.
                enqueuer = created;
            }
            return enqueuer;
        }
    }

    @Override
    public String toString() {
        return "StreamInfo[" + props + "]";
    }
}
