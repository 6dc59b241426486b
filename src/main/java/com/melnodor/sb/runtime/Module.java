package com.melnodor.sb.runtime;

import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.appgen.TupleStringGen;
import com.kabira.ktvm.transaction.DeadlockError;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.collections.OrderedHashSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.operator.OperatorInternal;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A running module: the base class of the generated class of an application (and of each module
 * it references). It holds the module's place in the module tree (parent, children, path), its
 * environment, the meta data of its streams, operators and tables, the connections of its
 * streams, its registered operators, dynamic variables, managed state and the errors reported
 * while processing.
 * <p>
 * Generated subclasses fill the meta data and build their parts in the {@link InitLevels} methods,
 * which {@link MainModule#initMain()} runs level by level over the whole module tree.
 */
public abstract class Module implements Serializable, InitLevels {
    private static final long serialVersionUID = 2935209571187723211L;

    /** The environment of the main module being built on this thread (see MainModule). */
    static final ThreadLocal<RuntimeEnv> BUILDING_ENV = new ThreadLocal<RuntimeEnv>();

    /** Visibility of a stream or table outside its module. */
    public enum Scope {
        /** visible to clients and containing modules */
        PUBLIC,
        /** visible only inside the module */
        PRIVATE
    }

    /**
     * The profile of the module's methods: generated code registers each profiled method once and
     * sets {@link #currentMethod} to its id while the method runs, so a sampler can tell where the
     * module spends its time.
     */
    public static final class ProfileState implements Serializable {
        private static final long serialVersionUID = 1L;

        /** id of the method running now, 0 for none */
        public volatile int currentMethod;
        private final List<String> methods = new ArrayList<String>(Collections.singletonList("(none)"));
        private long[] samples = new long[1];

        /**
         * @return the id of a newly registered method (ids start at 1)
         */
        public synchronized int registerMethod(String methodName) {
            methods.add(methodName);
            samples = Arrays.copyOf(samples, methods.size());
            return methods.size() - 1;
        }

        /**
         * @return the name of the method with the id, null if none
         */
        public synchronized String getMethodName(int id) {
            return id >= 0 && id < methods.size() ? methods.get(id) : null;
        }

        /** Counts one sample for the method running now. */
        public synchronized void sample() {
            int m = currentMethod;
            if (m > 0 && m < samples.length) {
                ++samples[m];
            }
        }
    }

    /**
     * The connections of one stream, seen through one capture transform strategy: the stream's
     * meta data for that strategy and the targets (module outputs, container connections) that
     * receive its tuples in addition to the generated flow. The targets are the stream's, whatever
     * the strategy they were added through: generated code hands them each tuple as it is.
     */
    public static class StreamConnections implements Serializable {
        private static final long serialVersionUID = 1L;

        /** the stream */
        public final StreamInfo streamInfo;
        private final Module module;
        /** shared by the views of the stream through the different strategies */
        private final OrderedHashSet<StreamTarget> targets;
        /** from the stream's internal form to the form of this view; null if they are the same */
        private final FieldTransformer fromInternal;
        /** the targets added to this view, with what stands for them among the targets */
        private final Map<StreamTarget, StreamTarget> added = new ConcurrentHashMap<StreamTarget, StreamTarget>();

        StreamConnections(Module module, StreamInfo streamInfo, OrderedHashSet<StreamTarget> targets) {
            this(module, streamInfo, targets, null);
        }

        StreamConnections(Module module, StreamInfo streamInfo, OrderedHashSet<StreamTarget> targets,
                          FieldTransformer fromInternal) {
            this.module = module;
            this.streamInfo = streamInfo;
            this.targets = targets;
            this.fromInternal = fromInternal;
        }

        public OrderedHashSet<StreamTarget> getStreamTargets() {
            return targets;
        }

        /** Adds a target that takes the stream's tuples in the form of this view (its strategy). */
        public void addStreamTarget(final StreamTarget target) {
            StreamTarget t = target;
            if (fromInternal != null) {
                t = new StreamTargetImpl(target.getPath()) {
                    @Override
                    public void enqueue(DataClassBase dc) throws EvalException {
                        target.enqueue(fromInternal.transform(dc));
                    }

                    @Override
                    public DataClassBase newDataClass() {
                        return fromInternal.newInputDataClass();
                    }
                };
                added.put(target, t);
            }
            targets.add(t);
        }

        public void removeStreamTarget(StreamTarget target) {
            StreamTarget t = added.remove(target);
            targets.remove(t == null ? target : t);
        }

        public Schema getSchema() {
            return streamInfo.getProps().getSchema();
        }

        /**
         * @return a new target that puts tuples into this stream (as a container connection into
         *     an input stream does): the stream's generated handler, with the module's own flow
         *     called
         */
        public StreamTarget newCCStreamTarget() {
            if (!streamInfo.isInputStream()) {
                return module.newStreamHandler(streamInfo.getName(), true);
            }
            // An input stream's targets hold its flow already (as for an enqueued tuple).
            final StreamTarget handler = module.newStreamHandler(streamInfo.getName(), false);
            return new StreamTargetImpl(streamInfo.getProps().getPath()) {
                @Override
                public void enqueue(DataClassBase dc) throws EvalException {
                    for (int i = 0; i < targets.size(); i++) {
                        targets.get(i).enqueue(dc);
                    }
                }

                @Override
                public DataClassBase newDataClass() {
                    return handler.newDataClass();
                }
            };
        }

        @Override
        public String toString() {
            return "StreamConnections[" + streamInfo.getProps().getPath() + ", targets=" + targets.size() + "]";
        }
    }

    /** What is known of an operator of the module. */
    public static final class OperatorInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final String type;
        private final String explanation;

        OperatorInfo(String name, String type, String explanation) {
            this.name = name;
            this.type = type;
            this.explanation = explanation;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getExplanation() {
            return explanation;
        }
    }

    /**
     * The meta data of a module's streams and operators, filled by generated code at the
     * {@link InitLevels.Blocks#METADATA} level. Stream lookups take a stream name in this module,
     * or a path whose last components name a stream in this module or in a module below it.
     */
    public class MetaData implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Map<String, StreamInfo> raw = new LinkedHashMap<String, StreamInfo>();
        /** stream infos of the other strategies, made on demand */
        private final Map<CaptureTransformStrategy, Map<String, StreamInfo>> transformed =
            new EnumMap<CaptureTransformStrategy, Map<String, StreamInfo>>(CaptureTransformStrategy.class);
        private final Map<String, OperatorInfo> operators = new LinkedHashMap<String, OperatorInfo>();

        /**
         * Registers a stream of the module.
         *
         * @param name the stream's name (a valid identifier)
         * @param schemaName the name of its schema, may be null
         * @param schema its schema
         * @param isInput an input stream of the module
         * @param isOutput an output stream of the module
         * @param isDequeueable clients may dequeue from it
         * @param isInternal internally generated (clients may not enqueue to it)
         * @param hasMultipleTargets its tuples go to more than one target
         * @param scope its visibility
         * @param enqueuerClass the class of its enqueuer, null if it cannot be enqueued to
         * @param connection its container connection expression, "" for none
         * @param connectionWhere the filter of the connection, "" for none
         * @param handlerClass the generated class of its handler
         */
        public void addStream(String name, String schemaName, Schema schema, boolean isInput,
                              boolean isOutput, boolean isDequeueable, boolean isInternal,
                              boolean hasMultipleTargets, Scope scope,
                              Class<? extends Enqueuer> enqueuerClass, String connection,
                              String connectionWhere, Class<? extends StreamTargetImpl> handlerClass) {
            StreamProperties props = new StreamProperties(getPath().child(name), schema, isInput, isOutput,
                                                          CaptureTransformStrategy.RAW);
            StreamInfo info = new StreamInfo(Module.this, props, schemaName, isDequeueable, isInternal,
                                             hasMultipleTargets, scope, enqueuerClass, connection,
                                             connectionWhere, handlerClass);
            synchronized (this) {
                raw.put(name, info);
                transformed.clear();
            }
        }

        /** Registers an operator of the module. */
        public void addOperator(String name, String type, String explanation) {
            synchronized (this) {
                operators.put(name, new OperatorInfo(name, type, explanation));
            }
        }

        public synchronized Collection<OperatorInfo> getOperators() {
            return new ArrayList<OperatorInfo>(operators.values());
        }

        /**
         * @return the stream of this module with the name, seen through the strategy; null if
         *     there is no such stream
         */
        public StreamInfo getStream(String name, CaptureTransformStrategy strategy) {
            StreamInfo r;
            synchronized (this) {
                r = raw.get(name);
            }
            if (r == null || strategy == null || strategy == CaptureTransformStrategy.RAW) {
                return r;
            }
            synchronized (this) {
                Map<String, StreamInfo> m = transformed.get(strategy);
                if (m == null) {
                    m = new LinkedHashMap<String, StreamInfo>();
                    transformed.put(strategy, m);
                }
                StreamInfo t = m.get(name);
                if (t == null) {
                    t = r.forStrategy(strategy, externalSchema(strategy, r.getProps().getSchema()));
                    m.put(name, t);
                }
                return t;
            }
        }

        /**
         * @param path a stream path: the last component names the stream, the ones before it (past
         *     this module's own path, if given in full) the module
         * @return the stream, null if there is none
         */
        public StreamInfo getStream(Path path, CaptureTransformStrategy strategy) {
            Module m = getContainingModule(path);
            if (m == null) {
                return null;
            }
            return m.getMetaData().getStream(path.getLastComponent(), strategy);
        }

        /**
         * @param includeConnected whether streams with a container connection are included
         * @return the streams of this module and the modules below it
         */
        public Collection<StreamInfo> getStreams(boolean includeConnected, CaptureTransformStrategy strategy) {
            List<StreamInfo> ret = new ArrayList<StreamInfo>();
            List<String> names;
            synchronized (this) {
                names = new ArrayList<String>(raw.keySet());
            }
            for (String name : names) {
                StreamInfo si = getStream(name, strategy);
                if (si != null && (includeConnected || Util.isEmpty(si.getConnection()))) {
                    ret.add(si);
                }
            }
            for (Module child : getChildren()) {
                ret.addAll(child.getMetaData().getStreams(includeConnected, strategy));
            }
            return ret;
        }

        /**
         * @return the stream (of this module or one below it) whose properties hash to hash; null if none
         */
        public StreamInfo getStreamByHash(byte[] hash) {
            for (CaptureTransformStrategy cts : CaptureTransformStrategy.values()) {
                for (StreamInfo si : getStreams(true, cts)) {
                    if (Arrays.equals(si.getProps().getHash(), hash)) {
                        return si;
                    }
                }
            }
            return null;
        }
    }

    /** A module without generated content, for evaluating outside any application. */
    public static final Module DUMMY_MODULE = createDummy();

    private static Module createDummy() {
        try {
            return new Module("dummy", "dummy", null, null) {
                private static final long serialVersionUID = 1L;
            };
        } catch (StreamBaseException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String name;
    private final String fullyQualifiedTypeName;
    private final Module parent;
    private final CaptureManager captureManager;
    private final Path path;
    private final String pathString;
    private volatile RuntimeEnv env;

    /** The meta data of the module, filled by generated code, helper classes of a split module too. */
    public final MetaData metaData = new MetaData();
    /** The profile of the module's methods; generated code, inner classes too, registers into it. */
    public final ProfileState profileState = new ProfileState();

    private final Map<String, Module> children = new LinkedHashMap<String, Module>();
    private volatile Module[] childArray = new Module[0];
    private final Map<String, StreamConnections> connections = new ConcurrentHashMap<String, StreamConnections>();
    private final Map<String, OrderedHashSet<StreamTarget>> streamTargets =
        new ConcurrentHashMap<String, OrderedHashSet<StreamTarget>>();
    private final Map<String, OperatorCaretakerImpl> operators = new LinkedHashMap<String, OperatorCaretakerImpl>();
    private final Map<String, RuntimeTable> tables = new LinkedHashMap<String, RuntimeTable>();
    private final Map<String, RegisteredTargetInfo> queuedTargets = new ConcurrentHashMap<String, RegisteredTargetInfo>();
    private final Map<String, Serializable> managedState = new ConcurrentHashMap<String, Serializable>();
    private final Map<String, Map<String, String>> operatorParams = new ConcurrentHashMap<String, Map<String, String>>();
    private final ConcurrentLinkedQueue<EvalException> pendingErrors = new ConcurrentLinkedQueue<EvalException>();
    private final Map<String, Object> dynamicVariableValues = new LinkedHashMap<String, Object>();
    private transient StringBuilder tupleStringBuilder;
    /** Set by the event flow debugger: the debug frames of an application generated for it call the module intercept. */
    public volatile boolean shouldCallModuleIntercept;

    /**
     * @param name the module's name (the container's name for a main module)
     * @param fullyQualifiedTypeName the name of the application the module runs
     * @param parent the containing module, null for a main module
     * @param captureManager the capture manager of the module, null to use the parent's
     * @throws StreamBaseException if the module cannot be built
     */
    protected Module(String name, String fullyQualifiedTypeName, Module parent, CaptureManager captureManager)
            throws StreamBaseException {
        this.name = name;
        this.fullyQualifiedTypeName = fullyQualifiedTypeName;
        this.parent = parent;
        this.captureManager = captureManager;
        // operators' field initializers may ask for the environment before the constructor sets it
        this.env = parent == null ? BUILDING_ENV.get() : null;
        this.path = parent == null ? new Path(name) : parent.getPath().child(name);
        this.pathString = path.toString();
    }

    public String getName() {
        return name;
    }

    public String getFullyQualifiedTypeName() {
        return fullyQualifiedTypeName;
    }

    public Module getParent() {
        return parent;
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }

    public Path getPath() {
        return path;
    }

    public String getPathString() {
        return pathString;
    }

    /**
     * The text of a tuple for error and trace messages (generated code calls this). The parallel
     * module's buffers serve one caller at a time, and any failure gives a message text instead of
     * an exception.
     */
    public String createTupleStringSafe(DataClassBase dc, Schema schema, TupleStringGen.Format format) {
        ParallelModule root = getParallelRoot();
        try {
            synchronized (root) {
                return root.createTupleStringImpl(dc, schema, format);
            }
        } catch (RuntimeException e) {
            Msg.debug(e);
            return Msg.format("Unable to create tuple string: {0}", new Object[] {ErrorFormatter.format(e)});
        }
    }

    /**
     * The path under which the statistics of an operator of this module are reported (generated
     * snapshot code calls this).
     */
    public String getSBMonitorPath(String operatorName) {
        return getPath().child(operatorName).toString();
    }

    /**
     * @return the path of an item (operator, stream, table) of this module, without checking it exists
     */
    public Path getPathUnchecked(String itemName) {
        return path.child(itemName);
    }

    /**
     * @return the partition of transactional memory the module keeps its data in, empty for none
     *     (transactional memory takes no null partition); generated modules with such data override it
     */
    public String getPartitionString() {
        return "";
    }

    /**
     * @return the partition of the module's data, as {@link #getPartitionString()}
     */
    public String getPartition() {
        return getPartitionString();
    }

    /** Adds a module created by this one (generated code calls this after creating it). */
    public void addModule(Module child) {
        synchronized (children) {
            children.put(child.getName(), child);
            childArray = children.values().toArray(new Module[children.size()]);
        }
    }

    public Module[] getChildren() {
        return childArray;
    }

    /**
     * @return the child module with the name, null if none
     */
    public Module getChild(String childName) {
        synchronized (children) {
            return children.get(childName);
        }
    }

    /**
     * @return this module and every module below it, parents before children
     */
    public List<Module> getAllModules() {
        List<Module> all = new ArrayList<Module>();
        addAllModules(all);
        return all;
    }

    /**
     * The event flow debugger's step: it sets {@link #shouldCallModuleIntercept} on these instances
     * so that their generated debug frames call the module intercept.
     * @return this module and every module below it
     */
    public Module[] getModuleInstancesForDebuggerStep() {
        List<Module> all = getAllModules();
        return all.toArray(new Module[all.size()]);
    }

    private void addAllModules(List<Module> all) {
        all.add(this);
        for (Module m : getChildren()) {
            m.addAllModules(all);
        }
    }

    /**
     * @param entityPath the path of a module, given in full (starting with this module's path) or
     *     relative to this module
     * @return the module, null if there is none
     */
    public Module getModule(Path entityPath) {
        List<String> comps = relativeComponents(entityPath);
        Module m = this;
        for (String c : comps) {
            m = m.getChild(c);
            if (m == null) {
                return null;
            }
        }
        return m;
    }

    /**
     * @param entityPath the path of an entity (stream, operator, table), in full or relative to
     *     this module
     * @return the module that holds the entity, null if there is none
     */
    public Module getContainingModule(Path entityPath) {
        List<String> comps = relativeComponents(entityPath);
        if (comps.isEmpty()) {
            return null;
        }
        Module m = this;
        for (String c : comps.subList(0, comps.size() - 1)) {
            m = m.getChild(c);
            if (m == null) {
                return null;
            }
        }
        return m;
    }

    /** The components of p past this module's own path (when p starts with it). */
    private List<String> relativeComponents(Path p) {
        List<String> comps = new ArrayList<String>(p.getComponents());
        List<String> mine = path.getComponents();
        if (comps.size() >= mine.size() && comps.subList(0, mine.size()).equals(mine)) {
            return comps.subList(mine.size(), comps.size());
        }
        return comps;
    }

    /**
     * @return the main module at the root of the tree
     */
    public MainModule getMainModule() {
        Module m = this;
        while (m.parent != null) {
            m = m.parent;
        }
        return m instanceof MainModule ? (MainModule) m : null;
    }

    /**
     * @return the closest parallel module at or above this module
     */
    public ParallelModule getParallelRoot() {
        Module m = this.parent;
        while (m != null && !(m instanceof ParallelModule)) {
            m = m.parent;
        }
        return (ParallelModule) m;
    }

    /**
     * @return the environment of the module: its own, else its parent's
     */
    public RuntimeEnv getEnv() {
        RuntimeEnv e = env;
        if (e == null && parent != null) {
            return parent.getEnv();
        }
        return e;
    }

    public void setEnv(RuntimeEnv env) {
        this.env = env;
    }

    /**
     * @return the time service of the module's container, else the wall clock
     */
    public TimeServiceInternal getTimeService() {
        MainModule mm = getMainModule();
        if (mm != null && mm.getContainer() != null) {
            TimeServiceInternal ts = mm.getContainer().getTimeService();
            if (ts != null) {
                return ts;
            }
        }
        return WallClockTimeService.SERVICE;
    }

    /** Clears the expression evaluator caches of the module's container (clearCachedExprEvaluators()). */
    public boolean clearCachedExprEvaluators() {
        MainModule mm = getMainModule();
        if (mm == null || mm.getContainer() == null) {
            return false;
        }
        mm.getContainer().clearCacheContent();
        return true;
    }

    /**
     * @return the content of the expression evaluator caches of the module's container
     */
    public String getCachedExprEvaluatorsStringRep() {
        MainModule mm = getMainModule();
        return mm == null || mm.getContainer() == null ? "" : mm.getContainer().getAllEvalCachesContent();
    }

    /**
     * @return the time service's target time as an absolute timestamp (now() on the time service)
     */
    public com.melnodor.sb.Timestamp getTimeServiceTargetTimeAsTimestamp() {
        return com.melnodor.sb.Timestamp.msecs(com.melnodor.sb.Timestamp.TIMESTAMP, getTimeService().getTargetTime());
    }

    /**
     * @return the time service's target time as the long form of a timestamp (generated now() calls)
     */
    public long getTimeServiceTargetTimeAsTimestampLong() {
        return TimestampOps.Timestamp_msecs(com.melnodor.sb.Timestamp.TIMESTAMP, getTimeService().getTargetTime());
    }

    /**
     * @return where the module keeps its data; generated modules override it
     */
    public StorageMethod getStorageMethod() {
        return StorageMethod.HEAP;
    }

    /**
     * @return the isolation level of the module's transactions; generated modules override it
     */
    public TransactionIsolationLevel getTransactionIsolationLevel() {
        return TransactionIsolationLevel.getDefaultValue();
    }

    /**
     * @return the lock that serialises processing in the module's parallel region
     */
    public ReentrantLock getLock() {
        return getParallelRoot().getLock();
    }

    public InternalTimer getHeapTimer() {
        return getParallelRoot().getHeapTimer();
    }

    private transient InternalTimer dtmTimer;

    /**
     * @return the timer of modules that keep their data in transactional memory, one per parallel
     *     region (created on first use)
     */
    public InternalTimer getDtmTimer() {
        Module root = this instanceof ParallelModule ? this : getParallelRoot();
        if (root != this && root != null) {
            return root.getDtmTimer();
        }
        synchronized (this) {
            if (dtmTimer == null) {
                final LocalTimer timer = new LocalTimer(getPathString() + " (transactional)", getTimeService());
                // Due work runs on the region's sync thread, under the region's lock.
                dtmTimer = new InternalTimer() {
                    @Override
                    public void scheduleOnceAt(final ModuleRunnable runnable, long msecs) {
                        timer.scheduleOnceAt(new ModuleRunnable() {
                            @Override
                            public void run() {
                                schedule(runnable);
                            }
                        }, msecs);
                    }

                    @Override
                    public void cancelAll() {
                        timer.cancelAll();
                    }
                };
            }
            return dtmTimer;
        }
    }

    /** Runs the runnable on the sync thread of the module's parallel region. */
    public void schedule(ModuleRunnable runner) {
        getParallelRoot().schedule(runner);
    }

    public long incrementTupleId() {
        return getParallelRoot().incrementTupleId();
    }

    public void registerStatsReporter(StatsReporter rep) {
        getParallelRoot().registerStatsReporter(rep);
    }

    public MemoryStats getMemoryStats() {
        MainModule mm = getMainModule();
        return mm == null ? null : mm.getMemoryStats();
    }

    /**
     * @return a cleared string builder, reused by the module (on its own thread only)
     */
    protected StringBuilder getTupleStringBuilder() {
        if (tupleStringBuilder == null) {
            tupleStringBuilder = new StringBuilder(256);
        }
        tupleStringBuilder.setLength(0);
        return tupleStringBuilder;
    }

    /** Writes the meta data of the module's streams (one line each) to a file. */
    protected void dumpMetaData(String fileName, boolean append) throws java.io.IOException {
        try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(fileName, append), "UTF-8")) {
            for (StreamInfo si : metaData.getStreams(true, CaptureTransformStrategy.RAW)) {
                w.write(si.getProps().getPath() + "," + si.getProps().getSchema() + Util.LINE_SEPARATOR);
            }
        }
    }

    @Override
    public void initImplModules() throws Exception {
    }

    @Override
    public void initImplMetaData() throws Exception {
    }

    @Override
    public void initImplStreams() throws Exception {
    }

    @Override
    public void initImplOperators() throws Exception {
    }

    /**
     * Runs one initialization level on this module, then on its registered operators.
     * @throws StreamBaseException if the level fails
     */
    void runInitLevel(InitLevels.Blocks level) throws StreamBaseException {
        try {
            level.run(this);
            List<OperatorCaretakerImpl> ops;
            synchronized (operators) {
                ops = new ArrayList<OperatorCaretakerImpl>(operators.values());
            }
            for (OperatorCaretakerImpl op : ops) {
                level.run(op);
            }
        } catch (StreamBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(Msg.format("{0}: initialization ({1}) failed: {2}", path, level, e), e);
        }
    }

    /** Starts the module's children. */
    protected void start() {
        for (Module m : getChildren()) {
            m.start();
        }
        // The module's operators that start with it (stop() shuts them down).
        List<OperatorCaretakerImpl> ops;
        synchronized (operators) {
            ops = new ArrayList<OperatorCaretakerImpl>(operators.values());
        }
        for (OperatorCaretakerImpl op : ops) {
            if (op.getOperator().getStartWithApp() && op.getOperator().hasNotYetStarted()) {
                op.resume(false);
            }
        }
    }

    /** Stops the module's children and shuts its operators and tables down. */
    protected void stop() {
        for (Module m : getChildren()) {
            try {
                m.stop();
            } catch (RuntimeException e) {
                Msg.error(e);
            }
        }
        List<OperatorCaretakerImpl> ops;
        synchronized (operators) {
            ops = new ArrayList<OperatorCaretakerImpl>(operators.values());
        }
        for (OperatorCaretakerImpl op : ops) {
            try {
                op.shutdown();
            } catch (RuntimeException e) {
                Msg.error(e);
            }
        }
    }

    protected void suspend() {
        for (Module m : getChildren()) {
            m.suspend();
        }
    }

    protected void resume() {
        for (Module m : getChildren()) {
            m.resume();
        }
    }

    /** Adds the statistics of the module's children; generated modules add their operators'. */
    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        for (Module m : getChildren()) {
            if (!(m instanceof ParallelModule)) {
                m.createStatSnapshot(snapshot);
            }
        }
    }

    /**
     * @return whether the module's stream status allows enqueuing into it
     */
    public com.melnodor.sb.containers.Container.StreamStatus getEnqueueStatus() {
        MainModule mm = getMainModule();
        return mm == null ? com.melnodor.sb.containers.Container.StreamStatus.ENABLED : mm.getMainEnqueueStatus();
    }

    /**
     * Reports an error of processing that this module has no error stream for: it goes to the
     * containing module (from a parallel region, on the thread of the container's region); the
     * main module records it, to be raised by {@link #checkExceptions()} when the current task
     * ends.
     */
    public void reportError(final EvalException e) {
        final Module up = parent;
        if (up == null || this instanceof MainModule) {
            reportErrorAsync(e);
        } else if (!(this instanceof ParallelModule)) {
            up.reportError(e);
        } else {
            ParallelModule root = up instanceof ParallelModule ? (ParallelModule) up : up.getParallelRoot();
            root.schedule(new ModuleRunnable() {
                @Override
                public void run() throws EvalException {
                    up.reportError(e);
                }
            });
        }
    }

    /** Hands the error up the tree; the main module records it. */
    public void reportErrorToParent(EvalException e) {
        if (parent != null) {
            parent.reportErrorToParent(e);
        } else {
            reportErrorAsync(e);
        }
    }

    /** Records the error, to be raised by {@link #checkExceptions()}. */
    public void reportErrorAsync(EvalException e) {
        pendingErrors.add(e);
    }

    /**
     * Raises the first error recorded since the last check, dropping the others after logging
     * them.
     */
    public void checkExceptions() throws EvalException {
        EvalException first = pendingErrors.poll();
        if (first == null) {
            return;
        }
        EvalException more;
        while ((more = pendingErrors.poll()) != null) {
            Msg.error(more);
        }
        throw first;
    }

    /** A deadlock caught by generated code, raised again by {@link #checkPendingDeadlock()}. */
    private transient volatile DeadlockError pendingDeadlock;

    /**
     * Keeps a deadlock that generated code caught inside an operator, so that the transaction
     * that sent the tuple is failed (and run again) when it checks for it.
     */
    public void stashDeadlock(DeadlockError deadlock) {
        Module root = this instanceof ParallelModule ? this : getParallelRoot();
        if (root == null || root == this) {
            pendingDeadlock = deadlock;
        } else {
            root.stashDeadlock(deadlock);
        }
    }

    /** Raises (once) the deadlock kept by {@link #stashDeadlock}, if any. */
    public void checkPendingDeadlock() {
        Module root = this instanceof ParallelModule ? this : getParallelRoot();
        if (root != null && root != this) {
            root.checkPendingDeadlock();
            return;
        }
        DeadlockError d = pendingDeadlock;
        if (d != null) {
            pendingDeadlock = null;
            throw d;
        }
    }

    /**
     * @param streamName a stream of this module
     * @return the stream's connections, null if there is no such stream
     */
    public StreamConnections getStreamConnections(String streamName, CaptureTransformStrategy strategy) {
        StreamInfo si = metaData.getStream(streamName, strategy);
        if (si == null) {
            return null;
        }
        String key = streamName + "\u0000" + (strategy == null ? CaptureTransformStrategy.RAW : strategy);
        StreamConnections c = connections.get(key);
        if (c == null) {
            OrderedHashSet<StreamTarget> targets = streamTargets.get(streamName);
            if (targets == null) {
                targets = new OrderedHashSet<StreamTarget>();
                // The generated stream method (which the stream's Enqueuer calls) hands a tuple to
                // these targets only: the flow of the module from an input stream is its first one.
                StreamInfo raw = metaData.getStream(streamName, CaptureTransformStrategy.RAW);
                StreamTarget flow = raw != null && raw.isInputStream() ? newStreamHandler(streamName, false) : null;
                if (flow != null) {
                    targets.add(flow);
                }
                OrderedHashSet<StreamTarget> old = streamTargets.putIfAbsent(streamName, targets);
                if (old != null) {
                    targets = old;
                }
            }
            FieldTransformer fromInternal = null;
            StreamInfo raw = metaData.getStream(streamName, CaptureTransformStrategy.RAW);
            CaptureManager cm = CaptureManager.findCaptureManager(this);
            if (si != raw && cm != null && !si.getProps().getSchema().equals(raw.getProps().getSchema())) {
                // the view's targets take the stream's tuples transformed as the strategy shows them
                try {
                    fromInternal = cm.getFullTransformerFromInternal(strategy, raw.getProps().getSchema());
                } catch (SemanticValidationException e) {
                    throw new IllegalStateException(Msg.format("{0}: stream {1} cannot be shown as {2}: {3}", path,
                            streamName, strategy, e.getMessage()), e);
                }
            }
            c = new StreamConnections(this, si, targets, fromInternal);
            StreamConnections old = connections.putIfAbsent(key, c);
            if (old != null) {
                c = old;
            }
        }
        return c;
    }

    /**
     * @return the connections of the stream at path (in this module or below it), null if none
     */
    public StreamConnections getStreamConnections(Path streamPath, CaptureTransformStrategy strategy) {
        Module m = getContainingModule(streamPath);
        return m == null ? null : m.getStreamConnections(streamPath.getLastComponent(), strategy);
    }

    /**
     * @return the meta data of the module's streams and operators
     */
    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * @param streamName a stream of this module
     * @param callOutputStreams whether the module's own flow from the stream is run
     * @return a new instance of the stream's generated handler; null if the stream has none
     */
    public StreamTarget newStreamHandler(String streamName, boolean callOutputStreams) {
        StreamInfo si = metaData.getStream(streamName, CaptureTransformStrategy.RAW);
        if (si == null) {
            // generated code registers a stream (e.g. "out:R1_1", between module references) under
            // its name forced into an identifier
            streamName = Util.forceValidIdentifier(streamName);
            si = metaData.getStream(streamName, CaptureTransformStrategy.RAW);
        }
        if (si == null || si.getHandlerClass() == null) {
            return null;
        }
        Class<? extends StreamTargetImpl> hc = si.getHandlerClass();
        Path p = path.child(streamName);
        try {
            for (Constructor<?> c : hc.getDeclaredConstructors()) {
                Class<?>[] pt = c.getParameterTypes();
                c.setAccessible(true);
                if (pt.length == 3 && pt[0].isInstance(this)) {
                    return (StreamTarget) c.newInstance(this, p, callOutputStreams);
                }
                if (pt.length == 2) {
                    return (StreamTarget) c.newInstance(p, callOutputStreams);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(Msg.format("{0}: cannot create the handler of stream {1}: {2}",
                                                       path, streamName, e), e);
        }
        throw new IllegalStateException(Msg.format("{0}: no usable constructor in the handler of stream {1}",
                                                   path, streamName));
    }

    /**
     * Registers a queue into a stream of this module, fed from another module (or operator) of a
     * different parallel region. Called by generated code at the meta data level.
     *
     * @param destStream the stream of this module the queue feeds
     * @param callOutputs whether the module's own flow from the stream is run
     * @param fieldTransformerClassName the class of the transformer of the tuples, null for none
     * @param sourceModule the source module (its path, or the module itself)
     * @param sourceStream the source stream
     */
    public void registerQueuedStreamTarget(String destStream, boolean callOutputs, String fieldTransformerClassName,
                                           Object sourceModule, String sourceStream) {
        RegisteredTargetInfo info = new RegisteredTargetInfo(this, destStream, callOutputs, fieldTransformerClassName,
                                                             sourceModule, sourceStream);
        queuedTargets.put(info.getTargetPath().toString(), info);
    }

    /**
     * @param targetPath the path of a queue (see {@link RegisteredTargetInfo#targetPath})
     * @return a queue from another parallel region into the stream the path names
     */
    public StreamTarget newQueuedStreamTarget(Path targetPath) {
        return newQueuedStreamTarget(targetPath, null);
    }

    /**
     * @param targetPath the path of a queue (see {@link RegisteredTargetInfo#targetPath})
     * @param storageMethod where the queue keeps its tuples, null for the region's default
     * @return a queue from another parallel region into the stream the path names; the tuples are
     *     processed on this module's region
     */
    public StreamTarget newQueuedStreamTarget(Path targetPath, StorageMethod storageMethod) {
        RegisteredTargetInfo info = queuedTargets.get(targetPath.toString());
        if (info == null) {
            info = RegisteredTargetInfo.fromPath(this, targetPath);
        }
        StreamTarget handler = newStreamHandler(info.getDestStream(), info.isCallOutputs());
        if (handler == null) {
            throw new IllegalStateException(Msg.format("{0}: no stream {1} to queue into", path, info.getDestStream()));
        }
        FieldTransformer transformer = info.newFieldTransformer(getEnv());
        ParallelModule root = this instanceof ParallelModule ? (ParallelModule) this : getParallelRoot();
        return root.getParallelBoundarySequencer().createParallelStreamTarget(targetPath, handler, transformer,
                                                                               storageMethod);
    }

    /**
     * @param streamName a stream of this module
     * @param callOutputStreams whether the module's own flow from the stream is run
     * @param fieldMapper maps the caller's tuples onto the stream's schema, null if they have it
     * @param strategy the form of the caller's tuples (RAW: the internal one)
     * @return a target that puts tuples into the stream directly, on the caller's thread (the
     *     target of a module reference in the same parallel region)
     */
    public StreamTarget newStreamTarget(String streamName, boolean callOutputStreams, final FieldTransformer fieldMapper,
                                        CaptureTransformStrategy strategy) {
        final StreamTarget handler = newStreamHandler(streamName, callOutputStreams);
        if (handler == null) {
            throw new IllegalStateException(Msg.format("{0}: no stream {1} to put tuples into", path, streamName));
        }
        FieldTransformer t = null;
        if (strategy != null && strategy != CaptureTransformStrategy.RAW) {
            try {
                t = CaptureManager.findCaptureManager(this).getFullTransformerToInternal(strategy,
                    metaData.getStream(streamName, CaptureTransformStrategy.RAW).getProps().getSchema());
            } catch (SemanticValidationException e) {
                throw new IllegalStateException(Msg.format("{0}: stream {1} cannot take {2} tuples: {3}", path,
                                                           streamName, strategy, e.getMessage()), e);
            }
        }
        final FieldTransformer toInternal = t;
        if (fieldMapper == null && toInternal == null) {
            return handler;
        }
        return new StreamTargetImpl(handler.getPath()) {
            @Override
            public void enqueue(DataClassBase dc) throws EvalException {
                DataClassBase mapped = fieldMapper == null ? dc : fieldMapper.transform(dc);
                handler.enqueue(toInternal == null ? mapped : toInternal.transform(mapped));
            }

            @Override
            public DataClassBase newDataClass() {
                return fieldMapper != null ? fieldMapper.newInputDataClass() : toInternal.newInputDataClass();
            }
        };
    }

    /** Registers an operator's caretaker under the operator's name. */
    public void registerOperator(String operatorName, OperatorCaretakerImpl caretaker) {
        synchronized (operators) {
            operators.put(operatorName, caretaker);
        }
    }

    /**
     * @return the caretaker of the named operator, null if none
     */
    public OperatorCaretakerImpl getOperator(String operatorName) {
        synchronized (operators) {
            return operators.get(operatorName);
        }
    }

    /**
     * @return the caretakers of the module's registered operators
     */
    public List<OperatorCaretakerImpl> getOperators() {
        synchronized (operators) {
            return new ArrayList<OperatorCaretakerImpl>(operators.values());
        }
    }

    private OperatorCaretakerImpl findOperator(String operatorName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = getOperator(operatorName);
        if (op == null && !skipInvalidOperator) {
            throw new StreamBaseException(Msg.format("No such operator {0} in module {1}", operatorName, path));
        }
        return op;
    }

    /**
     * @return the names of the operator's properties; empty for a skipped unknown operator
     */
    public String[] getOperatorProperties(String operatorName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        return op == null ? new String[0] : op.getParameters();
    }

    /**
     * @return the value of the operator's property; null for a skipped unknown operator
     */
    public String getOperatorProperty(String operatorName, String propertyName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        if (op == null) {
            return null;
        }
        Object v = op.getParameter(propertyName);
        return v == null ? null : v.toString();
    }

    public void setOperatorProperty(String operatorName, String propertyName, String value,
                                    boolean skipInvalidOperator) throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        if (op != null) {
            op.setParameter(propertyName, value);
        }
    }

    /** The status message of a change of operator state that worked. */
    public static final String STATE_CHANGE_SUCCESS = "state change success";

    /**
     * Shuts the operator down and starts it again.
     * @return the status of the change, empty for a skipped unknown operator
     */
    public Optional<String> restartOperator(String operatorName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        if (op == null) {
            return Optional.empty();
        }
        try {
            // an operator not started yet (e.g. one a cluster notifier starts) is just started
            if (!op.getOperator().hasNotYetStarted()) {
                op.shutdown();
                OperatorInternal.clearShutdown(op.getOperator());
            }
            op.resume(true);
            return Optional.of(STATE_CHANGE_SUCCESS);
        } catch (RuntimeException e) {
            return Optional.of(Msg.format("{0}: restart failed: {1}", path.child(operatorName), e.getMessage()));
        }
    }

    /**
     * Shuts the operator down;
     * @return the status of the change, empty for a skipped unknown operator
     */
    public Optional<String> shutdownOperator(String operatorName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        if (op == null) {
            return Optional.empty();
        }
        try {
            op.shutdown();
            return Optional.of(STATE_CHANGE_SUCCESS);
        } catch (RuntimeException e) {
            return Optional.of(Msg.format("{0}: shutdown failed: {1}", path.child(operatorName), e.getMessage()));
        }
    }

    public Optional<String> suspendOperator(String operatorName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        if (op == null) {
            return Optional.empty();
        }
        try {
            op.suspend(true);
            return Optional.of(STATE_CHANGE_SUCCESS);
        } catch (RuntimeException e) {
            return Optional.of(Msg.format("{0}: suspend failed: {1}", path.child(operatorName), e.getMessage()));
        }
    }

    public Optional<String> resumeOperator(String operatorName, boolean skipInvalidOperator)
            throws StreamBaseException {
        OperatorCaretakerImpl op = findOperator(operatorName, skipInvalidOperator);
        if (op == null) {
            return Optional.empty();
        }
        try {
            op.resume(true);
            return Optional.of(STATE_CHANGE_SUCCESS);
        } catch (RuntimeException e) {
            return Optional.of(Msg.format("{0}: resume failed: {1}", path.child(operatorName), e.getMessage()));
        }
    }

    /** Sets the parameters of the named operator (from the configuration). */
    public void setOperatorParams(String operatorName, Map<String, String> params) {
        operatorParams.put(operatorName, Collections.unmodifiableMap(new LinkedHashMap<String, String>(params)));
    }

    /**
     * @return the configured parameters of the operator, empty if none
     */
    public Map<String, String> getOperatorParams(String operatorName) {
        Map<String, String> m = operatorParams.get(operatorName);
        return m == null ? Collections.<String, String>emptyMap() : m;
    }

    public void setManagedState(String key, Serializable value) {
        if (value == null) {
            managedState.remove(key);
        } else {
            managedState.put(key, value);
        }
    }

    public Serializable getManagedState(String key) {
        return managedState.get(key);
    }

    /** Registers a table of the module (generated code calls this at the meta data level). */
    public void registerTable(String tableName, RuntimeTable table) {
        synchronized (tables) {
            tables.put(tableName, table);
        }
    }

    /**
     * @return the table of this module with the name (or of the module below it that a dotted
     *     fully qualified name gives), null if none; with a strategy other than
     *     RAW, a table whose schema cannot be shown that way is refused
     */
    public RuntimeTable getTable(String tableName, CaptureTransformStrategy strategy) throws SemanticValidationException {
        synchronized (tables) {
            RuntimeTable t = tables.get(tableName);
            if (t != null || tableName.indexOf('.') < 0) {
                return t;
            }
        }
        // a name as getFullyQualifiedTableNames gives it
        Path p = new Path(tableName);
        Module m = getContainingModule(p);
        if (m == null) {
            return null;
        }
        synchronized (m.tables) {
            return m.tables.get(p.getLastComponent());
        }
    }

    /**
     * @return the table at the path (in full, or relative to this module)
     * @throws StreamBaseException if no table has that path
     */
    public RuntimeTable getTableByFullPath(Path tablePath) throws StreamBaseException {
        Module m = getContainingModule(tablePath);
        if (m == null) {
            MainModule mm = getMainModule();
            m = mm == null ? null : mm.getContainingModule(tablePath);
        }
        RuntimeTable t = null;
        if (m != null) {
            synchronized (m.tables) {
                t = m.tables.get(tablePath.getLastComponent());
            }
        }
        if (t == null) {
            throw new StreamBaseException(Msg.format("No such table {0} (from module {1})", tablePath, path));
        }
        return t;
    }

    /**
     * @return the full paths of the tables of this module and the modules below it
     */
    public String[] getFullyQualifiedTableNames() {
        List<String> ret = new ArrayList<String>();
        for (Module m : getAllModules()) {
            synchronized (m.tables) {
                for (String t : m.tables.keySet()) {
                    ret.add(m.getPath().child(t).toString());
                }
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * @return the module's dynamic variables as a tuple, null if it has none; generated modules
     *     with dynamic variables override it
     */
    public Tuple getDynamicVariables() throws TupleException {
        return null;
    }

    /**
     * Sets a dynamic variable of the module; generated modules with dynamic variables override it.
     * @throws StreamBaseException if the module has no such variable
     */
    public void setDynamicVariable(String varName, Object value) throws StreamBaseException {
        Tuple t;
        try {
            t = getDynamicVariables();
        } catch (TupleException e) {
            throw new StreamBaseException(e);
        }
        if (t == null || !t.getSchema().hasField(varName)) {
            throw new StreamBaseException(Msg.format("No dynamic variable {0} in module {1}", varName, path));
        }
        synchronized (dynamicVariableValues) {
            dynamicVariableValues.put(varName, value);
        }
    }

    /**
     * Evaluates an expression in the module's environment.
     * @param tuple the tuple whose fields are in scope in the expression, null for none
     * @return the value
     */
    public Object evaluateExprInContext(String expr, Tuple tuple) throws StreamBaseException {
        Evaluator.Result r = Evaluator.evaluateWithModule(this, expr, getEnv(), tuple);
        if (r.isThrowable()) {
            Throwable t = r.getThrowable();
            if (t instanceof StreamBaseException) {
                throw (StreamBaseException) t;
            }
            throw new StreamBaseException(t);
        }
        return r.getValue();
    }

    /**
     * @return the value of a boolean expression evaluated by {@link #evaluateExprInContext}; null counts as false
     */
    public boolean evaluateBoolExprInContext(String expr, Tuple tuple) throws StreamBaseException {
        Object v = evaluateExprInContext(expr, tuple);
        if (v == null) {
            return false;
        }
        if (!(v instanceof Boolean)) {
            throw new StreamBaseException(Msg.format("Expression {0} is not boolean: {1}", expr, v));
        }
        return (Boolean) v;
    }

    /**
     * @param captureFormat the name of the capture format (e.g. "provided"), unused for the
     *     flattening transform
     * @return the schema the server shows for an internal schema
     */
    public Schema getSchemaForServer(String captureFormat, Schema internal) throws StreamBaseException {
        CaptureManager cm = CaptureManager.findCaptureManager(this);
        if (cm == null) {
            return internal;
        }
        return cm.findExternalSchema(CaptureTransformStrategy.FLATTEN, internal);
    }

    /**
     * @return the transformer from the internal schema to the server's, null when they are the same
     */
    public FieldTransformer getTransformerToExternalForServer(String captureFormat, Schema internal)
            throws StreamBaseException {
        CaptureManager cm = CaptureManager.findCaptureManager(this);
        return cm == null ? null : cm.getFullTransformerFromInternal(CaptureTransformStrategy.FLATTEN, internal);
    }

    /**
     * @return the transformer from the server's schema to the internal one, null when they are the same
     */
    public FieldTransformer getTransformerToInternalForServer(String captureFormat, Schema internal)
            throws StreamBaseException {
        CaptureManager cm = CaptureManager.findCaptureManager(this);
        return cm == null ? null : cm.getFullTransformerToInternal(CaptureTransformStrategy.FLATTEN, internal);
    }

    /**
     * @return the schema of the stream's tuples as seen through the strategy
     */
    Schema externalSchema(CaptureTransformStrategy strategy, Schema internal) {
        if (strategy == null || strategy == CaptureTransformStrategy.RAW) {
            return internal;
        }
        CaptureManager cm = CaptureManager.findCaptureManager(this);
        if (cm == null) {
            return internal;
        }
        try {
            return cm.findExternalSchema(strategy, internal);
        } catch (SemanticValidationException e) {
            Msg.debug(e);
            return null;
        }
    }

    /**
     * @return a fresh data class for the stream's tuples (for enqueuers)
     */
    public DataClassBase newDataClass(String streamName) {
        StreamTarget h = newStreamHandler(streamName, false);
        return h == null ? null : h.newDataClass();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + pathString + "]";
    }
}
