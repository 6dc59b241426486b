package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.OrderedHashSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module at the root of a container: the base class of the generated class of a container's
 * application. It is created by {@link #instantiate}, initialized by {@link #initMain()} (which
 * runs the {@link InitLevels} over the whole module tree and builds the artifacts the streams and
 * operators asked for), and then started, suspended, resumed and stopped with its container.
 */
public abstract class MainModule extends ParallelModule {
    private static final long serialVersionUID = 6204961238510815071L;

    /** Builds the data classes and transformers that running modules ask for, one at a time. */
    private static final ArtifactTaskManager ARTIFACT_TASK_MANAGER = ArtifactTaskManager.makeSynchronousManager();

    /**
     * The profile of a container: samples where each module of the container spends its time.
     */
    public static class ContainerProfileStats {
        private final MainModule module;

        ContainerProfileStats(MainModule module) {
            this.module = module;
        }

        public MainModule getModule() {
            return module;
        }

        /** Counts one profile sample for each module of the container. */
        public void sample() {
            for (Module m : module.getAllModules()) {
                m.profileState.sample();
            }
        }
    }

    /** The shared objects of the operators of the container. */
    private final class SharedObjects implements Operator.SharedObjectManager {
        private final Map<Object, Operator.SharedObject> objects = new ConcurrentHashMap<Object, Operator.SharedObject>();
        private final Map<Object, Operator.SharedObject.State> states =
            new ConcurrentHashMap<Object, Operator.SharedObject.State>();

        @Override
        public void registerSharedObject(Object key, Operator.SharedObject value)
                throws AlreadyRegisteredException, StreamBaseException {
            if (objects.putIfAbsent(key, value) != null) {
                throw new AlreadyRegisteredException(Msg.format("A shared object is already registered under {0}", key));
            }
            states.put(key, isStarted() ? Operator.SharedObject.State.STARTED : Operator.SharedObject.State.SUSPENDED);
        }

        @Override
        public Operator.SharedObject removeSharedObject(Object key) {
            states.remove(key);
            return objects.remove(key);
        }

        @Override
        public Operator.SharedObject.State getSharedObjectState(Object key) {
            return states.get(key);
        }

        @Override
        public Operator.SharedObject getSharedObject(Object key) {
            return objects.get(key);
        }

        void setAll(Operator.SharedObject.State state) {
            for (Object k : objects.keySet()) {
                states.put(k, state);
            }
        }
    }

    private transient Container container;
    private volatile Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;
    private volatile Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;
    private volatile boolean everStarted = false;
    private final SharedObjects sharedObjects = new SharedObjects();
    private final ContainerProfileStats profileInfo = new ContainerProfileStats(this);
    private final MemoryStats memoryStats = new MemoryStats();
    private final List<Throwable> errors = new ArrayList<Throwable>();
    private final Map<String, OutputStreamProcessor> outputProcessors = new ConcurrentHashMap<String, OutputStreamProcessor>();
    /** The targets that feed the output processors, with the stream connections they are in. */
    private final Map<StreamTarget, StreamConnections> outputFeeds = new IdentityHashMap<StreamTarget, StreamConnections>();

    protected MainModule(String name, String fullyQualifiedTypeName, Module parent, CaptureManager captureManager)
            throws StreamBaseException {
        super(name, fullyQualifiedTypeName, parent, captureManager);
    }

    /**
     * @return the builder of the artifacts (data classes, transformers) of running modules
     */
    public static ArtifactTaskManager getArtifactTaskManager() {
        return ARTIFACT_TASK_MANAGER;
    }

    /**
     * Creates the main module of a container from its generated class. The class has a
     * constructor (RuntimeEnv, String name, Module parent, CaptureManager), or (String name).
     *
     * @return the module, with its environment, container and stream statuses set
     * @throws StreamBaseException if the class cannot be instantiated
     */
    public static MainModule instantiate(String name, Class<? extends MainModule> clazz, RuntimeEnv env,
                                         Container container, Container.StreamStatus enqueueStatus,
                                         Container.StreamStatus dequeueStatus) throws StreamBaseException {
        MainModule m;
        try {
            Constructor<? extends MainModule> c = null;
            Object[] args = null;
            for (Constructor<?> k : clazz.getDeclaredConstructors()) {
                Class<?>[] pt = k.getParameterTypes();
                if (pt.length == 4 && pt[0] == RuntimeEnv.class && pt[1] == String.class) {
                    c = clazz.getDeclaredConstructor(pt);
                    args = new Object[] { env, name, null, null };
                    break;
                }
                if (pt.length == 1 && pt[0] == String.class) {
                    c = clazz.getDeclaredConstructor(pt);
                    args = new Object[] { name };
                }
            }
            if (c == null) {
                throw new StreamBaseException(Msg.format("Application class {0} has no module constructor", clazz.getName()));
            }
            c.setAccessible(true);
            Module.BUILDING_ENV.set(env);
            try {
                m = c.newInstance(args);
            } finally {
                Module.BUILDING_ENV.remove();
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof StreamBaseException) {
                throw (StreamBaseException) cause;
            }
            throw new StreamBaseException(Msg.format("Cannot create module {0} of class {1}: {2}", name, clazz.getName(), cause), cause);
        } catch (ReflectiveOperationException e) {
            throw new StreamBaseException(Msg.format("Cannot create module {0} of class {1}: {2}", name, clazz.getName(), e), e);
        }
        m.setEnv(env);
        m.container = container;
        m.enqueueStatus = enqueueStatus == null ? Container.StreamStatus.ENABLED : enqueueStatus;
        m.dequeueStatus = dequeueStatus == null ? Container.StreamStatus.ENABLED : dequeueStatus;
        return m;
    }

    /**
     * Initializes the module tree: runs each {@link InitLevels.Blocks level} over every module
     * (modules created by one level take part in the next ones), then builds the artifacts that
     * were asked for.
     * @throws StreamBaseException if a level or an artifact fails
     */
    public void initMain() throws StreamBaseException {
        for (InitLevels.Blocks level : InitLevels.Blocks.values()) {
            // Modules created while the level runs (by their parent's MODULES level) run it too.
            Set<Module> done = Collections.newSetFromMap(new IdentityHashMap<Module, Boolean>());
            boolean more = true;
            while (more) {
                more = false;
                for (Module m : getAllModules()) {
                    if (done.add(m)) {
                        m.runInitLevel(level);
                        more = true;
                    }
                }
            }
        }
        createOutputQueues();
        synchronized (MainModule.class) {
            ARTIFACT_TASK_MANAGER.runTasks();
        }
        setState(RunState.INITIALIZED);
    }

    /** Starts the module tree (every module starts its children, and its sync thread). */
    public void startMain() {
        everStarted = true;
        start();
        sharedObjects.setAll(Operator.SharedObject.State.STARTED);
    }

    public void suspendMain() {
        suspend();
        sharedObjects.setAll(Operator.SharedObject.State.SUSPENDED);
    }

    public void resumeMain() {
        resume();
        sharedObjects.setAll(Operator.SharedObject.State.STARTED);
    }

    /**
     * Lets the work queued in the module tree finish, then stops it.
     * @throws InterruptedException if interrupted while draining
     */
    public void stopMain() throws InterruptedException {
        // ContainerManager.stopContainers shuts the sync threads down first: with the thread
        // gone, nothing would run the drain marker.
        if (isStarted() && !isDone()) {
            drain();
        }
        stop();
        synchronized (outputFeeds) {
            for (Map.Entry<StreamTarget, StreamConnections> e : outputFeeds.entrySet()) {
                e.getValue().removeStreamTarget(e.getKey());
            }
            outputFeeds.clear();
        }
        for (OutputStreamProcessor p : outputProcessors.values()) {
            p.close();
        }
        outputProcessors.clear();
        sharedObjects.setAll(Operator.SharedObject.State.SHUT_DOWN);
    }

    /**
     * @return true until the module is started for the first time
     */
    public boolean neverStarted() {
        return !everStarted;
    }

    public Container getContainer() {
        return container;
    }

    /**
     * @return the name of the container (what the getContainer() function returns)
     */
    public String getContainerString() {
        return container == null ? getName() : container.getName();
    }

    /**
     * @throws StreamBaseException if the status is null
     */
    public void setEnqueueStatus(Container.StreamStatus status) throws StreamBaseException {
        if (status == null) {
            throw new StreamBaseException("No enqueue status given");
        }
        this.enqueueStatus = status;
    }

    /**
     * @throws StreamBaseException if the status is null
     */
    public void setDequeueStatus(Container.StreamStatus status) throws StreamBaseException {
        if (status == null) {
            throw new StreamBaseException("No dequeue status given");
        }
        this.dequeueStatus = status;
    }

    Container.StreamStatus getMainEnqueueStatus() {
        return enqueueStatus;
    }

    public Container.StreamStatus getDequeueStatus() {
        return dequeueStatus;
    }

    /**
     * @return whether tracing code was generated into the application; generated modules override it
     */
    public boolean traceEnabled() {
        return false;
    }

    public boolean isStatsEnabled() {
        RuntimeEnv env = getEnv();
        return env != null && env.statsEnabled();
    }

    public ContainerProfileStats getProfileInfo() {
        return profileInfo;
    }

    @Override
    public MemoryStats getMemoryStats() {
        return memoryStats;
    }

    public Operator.SharedObjectManager getSharedObjectManager() {
        return sharedObjects;
    }

    /**
     * @return the locks to hold (with the modules' own) while a task runs alone in the container
     */
    public Collection<Object> getExclusiveObjectLocks() {
        List<Object> locks = new ArrayList<Object>();
        for (ParallelModule pm : getAllParallelModules()) {
            locks.add(pm.getLock());
        }
        return locks;
    }

    /** Writes the state of the module tree (XML elements) to d. */
    public void describe(StringBuilder d) {
        for (Module m : getAllModules()) {
            d.append("  <module path=").append(Util.quote(m.getPathString()));
            if (m instanceof ParallelModule) {
                d.append(" state=").append(Util.quote(((ParallelModule) m).getState()));
            }
            d.append("/>\n");
        }
    }

    /** A failure of work run for the module: logged and handed to the environment's listeners. */
    public void error(Throwable t) {
        synchronized (errors) {
            errors.add(t);
        }
        RuntimeEnv env = getEnv();
        if (env != null) {
            env.reportError(t);
        } else {
            Msg.error(t);
        }
    }

    /**
     * @return the failures reported so far
     */
    public List<Throwable> getErrors() {
        synchronized (errors) {
            return new ArrayList<Throwable>(errors);
        }
    }

    @Override
    public void reportErrorToParent(EvalException e) {
        // The main module has no parent: its errors are recorded on itself.
        reportErrorAsync(e);
    }

    /** Registers the processor of a dequeueable stream (with the output queue clients read). */
    public void registerOutputStreamProcessor(Path streamPath, CaptureTransformStrategy strategy,
                                              OutputStreamProcessor processor) {
        outputProcessors.put(streamPath + "\u0000" + strategy, processor);
    }

    /**
     * Gives each dequeueable stream of the module tree an output queue (clients subscribe to it)
     * for each strategy, with the processor that feeds it, and puts a target in the stream that
     * hands its tuples to those processors.
     */
    private void createOutputQueues() throws StreamBaseException {
        synchronized (outputFeeds) {
            for (StreamInfo raw : getMetaData().getStreams(true, CaptureTransformStrategy.RAW)) {
                Path path = raw.getProps().getPath();
                if (!raw.isDequeueable() || outputProcessors.containsKey(path + "\u0000" + CaptureTransformStrategy.RAW)) {
                    continue;
                }
                Module m = raw.getModule();
                if (CaptureManager.findCaptureManager(m) == null) {
                    // the processors transform through the capture manager; without one there is none
                    Msg.debug("No output queue for {0}: its module has no capture manager", path);
                    continue;
                }
                String name = path.getLastComponent();
                final StreamTarget handler = m.newStreamHandler(name, false);
                final List<OutputStreamProcessor> processors = new ArrayList<OutputStreamProcessor>();
                for (CaptureTransformStrategy cts : CaptureTransformStrategy.values()) {
                    StreamInfo si = m.getMetaData().getStream(name, cts);
                    if (si == null) {
                        continue;
                    }
                    OutputQueue q = new OutputQueue(path, new FSPredicateManager(
                            new SubscriptionFilterFactory(raw.getProps().getSchema()), m));
                    OutputStreamProcessor p = new OutputStreamProcessor(m, cts, handler,
                            new StreamConnections(m, si, new OrderedHashSet<StreamTarget>()), q,
                            new OutputStreamProcessor[0]);
                    registerOutputStreamProcessor(path, cts, p);
                    processors.add(p);
                }
                final StreamInfo counter = raw;
                // Each tuple goes to the queues that have subscribers; with none, it is only
                // counted (the stream's tuple ids advance).
                StreamTarget feed = new StreamTargetImpl(path) {
                    @Override
                    public void enqueue(DataClassBase dc) throws EvalException {
                        boolean sent = false;
                        for (OutputStreamProcessor p : processors) {
                            if (p.getOutputQueue().hasSubscriptions()) {
                                p.sendOutput(dc);
                                sent = true;
                            }
                        }
                        if (!sent) {
                            counter.incrementNextTupleId();
                        }
                    }

                    @Override
                    public DataClassBase newDataClass() {
                        return handler.newDataClass();
                    }
                };
                StreamConnections c = m.getStreamConnections(name, CaptureTransformStrategy.RAW);
                c.addStreamTarget(feed);
                outputFeeds.put(feed, c);
            }
        }
    }

    /**
     * Makes the predicates of filtered subscriptions: the filter is a bool expression over the
     * fields of the stream, evaluated on each tuple in the stream's internal form.
     */
    private static final class SubscriptionFilterFactory implements RuntimeExpr.EvaluatorFactory {
        private final RuntimeExpr.Factory filters;

        SubscriptionFilterFactory(Schema schema) {
            filters = new RuntimeExpr.Factory(SubscriptionFilter.class, schema, null);
        }

        /** extra: the predicate manager and the expression (as FSPredicateManager passes them) */
        @Override
        public Object createEvaluator(RuntimeEnv env, String expression, String description, ClassLoader loader,
                                      Object... extra) throws ExprException {
            final SubscriptionFilter filter = (SubscriptionFilter) filters.createEvaluator(env, expression,
                    description, loader);
            return new FSPredicateImpl((FSPredicateManager) extra[0], (String) extra[1]) {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean process(DataClassBase input) throws EvalException {
                    return filter.eval(input);
                }
            };
        }
    }

    /** The base of the evaluators of subscription filters (compiled subclasses implement eval). */
    public abstract static class SubscriptionFilter extends EvalInterfaces.BooleanEval {
        public SubscriptionFilter() {
        }

        @Override
        public DataClassBase getInputDCB() {
            return DataClassFactories.getDataClass(getInputSchema());
        }

        /** A filter that gives null (e.g. on a null field) does not let the tuple pass. */
        @Override
        protected Object nullResult(String expression) {
            return Boolean.FALSE;
        }
    }

    /**
     * @return the output queue of the stream for the strategy, null if it has none
     */
    public OutputQueue getOutputQueue(Path streamPath, CaptureTransformStrategy strategy) {
        OutputStreamProcessor p = outputProcessors.get(streamPath + "\u0000" + strategy);
        return p == null ? null : p.getOutputQueue();
    }

    /**
     * A remote node changed state: the operators of the module tree are told whether it is
     * active.
     */
    public void remoteNodeNotification(RemoteNodeState remoteNodeState, String remoteNodeName) {
        boolean active = remoteNodeState == RemoteNodeState.ACTIVE;
        for (OperatorCaretakerImpl op : allOperators()) {
            if (active) {
                op.remoteNodeActive(remoteNodeName);
            } else {
                op.remoteNodeUnavailable(remoteNodeName);
            }
        }
    }

    public void remoteQuorumLost(String availabilityZoneName, String reason) {
        for (OperatorCaretakerImpl op : allOperators()) {
            op.remoteQuorumLost(availabilityZoneName, reason);
        }
    }

    public void partitionActive(String partition) {
        for (OperatorCaretakerImpl op : allOperators()) {
            op.partitionActive(partition);
        }
    }

    public void partitionNotActive(String partition) {
        for (OperatorCaretakerImpl op : allOperators()) {
            op.partitionNotActive(partition);
        }
    }

    private List<OperatorCaretakerImpl> allOperators() {
        List<OperatorCaretakerImpl> ret = new ArrayList<OperatorCaretakerImpl>();
        for (Module m : getAllModules()) {
            ret.addAll(m.getOperators());
        }
        return ret;
    }
}
