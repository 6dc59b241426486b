/*
 * Holds the per-process state that running and generated code reach through one object. That state
 * is the server configuration, the typecheck environment and its class loader, the server once it
 * is set, leadership, statistics and looping-box flags, error listeners, named threads, executors
 * and run-time parameter callbacks. Its settings are volatile fields and its collections are
 * concurrent, so threads can read them while others change them. The server is attached later
 * through setStreamBaseServer, and until then server-backed answers such as getURI and
 * getConnectionIpAddress give null. shutdown stops every executor made by createExecutor and
 * leaves isShutdown true.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Xml;

import java.nio.file.Paths;
import java.util.Optional;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.w3c.dom.Element;

/**
 * What running code needs from its process: the server configuration file, the typecheck
 * environment (with its class loader), the server, statistics settings, registered threads and
 * run-time parameters. Generated code receives it to evaluate expressions and build tuples;
 * {@link #DEFAULT_STATIC} serves evaluation outside any server.
 */
public class RuntimeEnv {

    /** The environment of evaluation outside a server (typecheck time constants, tests). */
    public static final RuntimeEnv DEFAULT_STATIC = new RuntimeEnv(null, null, false);

    /**
     * A parameter that can be set while the application runs (e.g. a heartbeat's speedup factor).
     * The value is checked by {@link #checkParam} and then applied by {@link #setParamImpl}.
     */
    public static abstract class RuntimeParamCallback implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The module the parameter applies to; it may be used to tell callbacks of the same
         * parameter name apart.
         */
        private final ParallelModule module;

        protected RuntimeParamCallback(ParallelModule module) {
            this.module = module;
        }

        /**
         * @return the module the parameter belongs to
         */
        public ParallelModule getModule() {
            return module;
        }

        /**
         * Checks a value before it is set.
         * @throws StreamBaseException if the value is not acceptable
         */
        public void checkParam(String value) throws StreamBaseException {
        }

        /** Applies a checked value. */
        protected abstract void setParamImpl(String value) throws StreamBaseException;
    }

    private final SBDConf confFile;
    private final TypecheckEnv typecheckEnv;
    private final boolean forTypecheck;
    private volatile StreamBaseServer server;
    /**
     * A new environment counts as leader until told otherwise.
     */
    private volatile Constants.LeadershipStatus leadershipStatus = Constants.LeadershipStatus.LEADER;
    private volatile boolean intermediateStreamDequeueEnabled = false;
    private volatile boolean statsEnabled = false;
    /**
     * Milliseconds; this default holds until enableStats is called.
     */
    private volatile int statsInterval = 1000;
    private volatile boolean stopAndScheduleLoopingBoxes = false;
    private volatile String cmdlineDataDir;
    /**
     * Set by shutdown and never cleared.
     */
    private volatile boolean shutdown = false;
    /** Finds resources on the configuration's search path when the typecheck environment has no resolver. */
    private volatile OperatorResourceResolver confResolver;

    /**
     * Copy-on-write, so reportError can iterate while other threads add listeners.
     */
    private final List<Consumer<Throwable>> errorListeners = new CopyOnWriteArrayList<Consumer<Throwable>>();
    private final List<ExecutorService> executors = new CopyOnWriteArrayList<ExecutorService>();
    /** Threads registered with a name, by thread. */
    private final Map<Thread, String> threads = new ConcurrentHashMap<Thread, String>();
    /** Run-time parameters: name to (path to callback). */
    private final Map<String, Map<Path, RuntimeParamCallback>> runtimeParams =
        new ConcurrentHashMap<String, Map<Path, RuntimeParamCallback>>();

    /**
     * An environment with an empty configuration and a fresh typecheck environment (what sbargen
     * uses when no configuration file is given).
     * @throws StreamBaseException if the environment cannot be set up
     */
    public RuntimeEnv() throws StreamBaseException {
        // Calls the private constructor directly, so unlike the two-argument constructor it does
        // not hand the empty configuration to the new typecheck environment.
        this(SBDConf.EMPTY_CONF, new TypecheckEnv(), false);
    }

    /**
     * @param confFile the server configuration (may be null), which the typecheck environment
     *     takes unless it has one (see {@link TypecheckEnv#setSBDConf})
     * @param typecheckEnv the typecheck environment (may be null)
     * @throws StreamBaseException if a jar the configuration names cannot be opened
     */
    public RuntimeEnv(SBDConf confFile, TypecheckEnv typecheckEnv) throws StreamBaseException {
        this(confFile, typecheckEnv, false);
        if (typecheckEnv != null) {
            // Runs after the fields are set, and is skipped when there is no typecheck
            // environment.
            typecheckEnv.setSBDConf(confFile);
        }
    }

    /**
     * Used by DEFAULT_STATIC with both references null, so every method must accept a null
     * configuration and typecheck environment.
     */
    private RuntimeEnv(SBDConf confFile, TypecheckEnv typecheckEnv, boolean forTypecheck) {
        this.confFile = confFile;
        this.typecheckEnv = typecheckEnv;
        this.forTypecheck = forTypecheck;
    }

    /**
     * @param ctxt the expression context of the typecheck
     * @param withConf whether the typecheck environment's configuration file is attached
     * @return an environment to evaluate constant expressions while typechecking
     */
    public static RuntimeEnv createForUseDuringTypecheck(ExprContext ctxt, boolean withConf) {
        // A null context gives an environment with no typecheck environment and no configuration.
        // With withConf false the configuration stays null, so getConstValue gives null for every
        // name.
        TypecheckEnv tcEnv = ctxt == null ? null : ctxt.getTypecheckEnv();
        SBDConf conf = withConf && tcEnv != null ? tcEnv.getSBDConf() : null;
        return new RuntimeEnv(conf, tcEnv, true);
    }

    /**
     * @return true for an environment made by {@link #createForUseDuringTypecheck}
     */
    public boolean isForTypecheck() {
        return forTypecheck;
    }

    public SBDConf getConfFile() {
        return confFile;
    }

    /**
     * The value text the configuration's constants-overwrite section gives the named constant, or
     * null when it gives none (the constant keeps its own value).
     */
    public String getConstValue(String name) {
        // With no configuration, or one without a root tag, no constant is overridden.
        if (confFile == null || confFile.getTag() == null) {
            return null;
        }
        // Every constants-overwrite section and every entry in it is scanned, and the last match
        // wins. If two entries name "limit" with values "5" and then "7", the result is "7". An
        // entry naming the constant without a value attribute is skipped.
        String ret = null;
        for (Element section : Xml.elementsIter(confFile.getTag(), SBDConf.ConstantsOverwrite.TAG)) {
            for (Element e : Xml.elementsIter(section, SBDConf.ConstantsOverwrite.OP_PARAM)) {
                if (name.equals(e.getAttribute(SBDConf.OperatorParameters.OperatorParameter.NAME))
                        && e.hasAttribute(SBDConf.OperatorParameters.OperatorParameter.VALUE)) {
                    ret = e.getAttribute(SBDConf.OperatorParameters.OperatorParameter.VALUE);
                }
            }
        }
        return ret;
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    /**
     * @return the data source of that name, as the typecheck environment knows it (JDBC
     *     operators open their connections through it)
     * @throws StreamBaseException if no data source has that name
     */
    public DataSourceInfo getDataSource(String name) throws StreamBaseException {
        // With no typecheck environment every name is unknown.
        if (typecheckEnv == null) {
            throw new StreamBaseException(Msg.format("Unknown data source \"{0}\"", name));
        }
        return typecheckEnv.getDataSource(name);
    }

    /**
     * @return the absolute path of the named operator resource (getResourceAbsolutePath()), found
     *     through the typecheck environment's resolver, else on the configuration's
     *     operator-resource-search path
     * @throws EvalException if there is no such resource
     */
    public String getResourceAbsolutePath(String name) throws EvalException {
        try {
            OperatorResourceResolver resolver = typecheckEnv == null ? null : typecheckEnv.getOperatorResourceResolver();
            if (resolver == null) {
                // The configuration resolver is built on first need and then reused.
                if (confResolver == null) {
                    confResolver = new ConfFileResolver(confFile);
                }
                resolver = confResolver;
            }
            // Normalizing removes "." and ".." segments, so the same resource always gives the
            // same string.
            return resolver.getResourceFile(name).getAbsoluteFile().toPath().normalize().toString();
        } catch (StreamBaseException e) {
            // Rethrown with the same message as an evaluation error, which is the exception this
            // method declares.
            throw new EvalException(e.getMessage(), e);
        }
    }

    /**
     * @param connectionId the id of a client connection of the server
     * @return the IP address the connection comes from (getClientIP()); null outside a server or
     *     for a connection that is not open
     */
    public String getConnectionIpAddress(String connectionId) {
        // The volatile field is read once, so the null check and the call use the same server.
        StreamBaseServer s = server;
        return s == null || connectionId == null ? null : s.getConnectionIpAddress(connectionId);
    }

    /**
     * @return the class loader of application classes
     */
    public ClassLoader getClassLoader() {
        // Without a typecheck environment, application classes are looked up through the loader of
        // this class.
        return typecheckEnv != null ? typecheckEnv.getClassLoader() : RuntimeEnv.class.getClassLoader();
    }

    public StreamBaseServer getStreamBaseServer() {
        return server;
    }

    public void setStreamBaseServer(StreamBaseServer server) {
        this.server = server;
    }

    /**
     * @return the URI of the server, null outside a server
     */
    public StreamBaseURI getURI() {
        return server == null ? null : server.getURI();
    }

    public Constants.LeadershipStatus getLeadershipStatus() {
        return leadershipStatus;
    }

    public void setLeadershipStatus(Constants.LeadershipStatus leadershipStatus) {
        this.leadershipStatus = leadershipStatus;
    }

    public boolean intermediateStreamDequeueEnabled() {
        return intermediateStreamDequeueEnabled;
    }

    public void setIntermediateStreamDequeueEnabled(boolean enabled) {
        this.intermediateStreamDequeueEnabled = enabled;
    }

    /**
     * @return the data directory given on the command line, null if none
     */
    public String getCmdlineDataDir() {
        return cmdlineDataDir;
    }

    public void setCmdlineDataDir(String dir) {
        this.cmdlineDataDir = dir;
    }

    /**
     * @return whether the compiled-archive cache (under the configured directory) is used
     */
    public boolean isStreamBaseArchiveCacheEnabled() {
        return getStreamBaseArchiveCacheDirectory().isPresent();
    }

    /**
     * @return the directory of the compiled-archive cache, empty when there is none
     */
    public Optional<java.nio.file.Path> getStreamBaseArchiveCacheDirectory() {
        // A snapshot property; a missing, empty or blank value means there is no cache, and the
        // value is trimmed before use.
        String dir = CompilerProperties.snapShotProperty("streambase.codegen.cachedir");
        return dir == null || dir.trim().isEmpty() ? Optional.<java.nio.file.Path>empty()
                                                   : Optional.of(Paths.get(dir.trim()));
    }

    /**
     * @param enabled whether statistics are gathered
     * @param intervalMs the period of statistics snapshots
     */
    public void enableStats(boolean enabled, int intervalMs) {
        this.statsEnabled = enabled;
        // The interval is stored even when statistics are being turned off.
        this.statsInterval = intervalMs;
    }

    public boolean statsEnabled() {
        return statsEnabled;
    }

    /**
     * @return the period of statistics snapshots in milliseconds
     */
    public int getStatsInterval() {
        return statsInterval;
    }

    /**
     * While set (during an exclusive task), looping boxes stop processing and schedule their
     * tuples for later instead; read by generated code.
     */
    public boolean getStopAndScheduleLoopingBoxes() {
        return stopAndScheduleLoopingBoxes;
    }

    public void setStopAndScheduleLoopingBoxes(boolean stop) {
        this.stopAndScheduleLoopingBoxes = stop;
    }

    /** Adds a listener told of every error reported through {@link #reportError}. */
    public void addErrorListener(Consumer<Throwable> listener) {
        errorListeners.add(listener);
    }

    /** Logs a warning of processing (e.g. calljava given a null for a primitive argument). */
    public void reportWarning(Throwable t) {
        Msg.warn(t);
    }

    /** The name of the node the server runs on (getNodeName()); empty when not set. */
    public String getNodeName() {
        // Read from the system property on each call.
        return System.getProperty("com.kabira.platform.node.name", "");
    }

    /** Tells every error listener of the error; an error with no listener is logged. */
    public void reportError(Throwable t) {
        // Errors are only logged here while no listener is registered; once one is added, errors
        // go to the listeners alone.
        if (errorListeners.isEmpty()) {
            Msg.error(t);
            return;
        }
        for (Consumer<Throwable> l : errorListeners) {
            l.accept(t);
        }
    }

    /**
     * Called when an error is reported from inside transactional processing: the current
     * transaction, if there is one, rolls back when it ends.
     */
    public void triggerRollbackIfTransactionAvailable(Throwable e) {
        // Both checks must pass before the transaction is marked; outside a transaction the error
        // is not recorded here.
        if (AbstractTransaction.transactionAvailable() && AbstractTransaction.isTransactionActive()) {
            Msg.debug("Error inside a transaction, rolled back: {0}", e);
            AbstractTransaction.setRollbackOnly();
        }
    }

    /** Records the calling thread under a name (for diagnostics and shutdown). */
    public void registerThread(String name) {
        // Must be undone from the same thread, since unregisterThread removes the entry of the
        // calling thread.
        threads.put(Thread.currentThread(), name);
    }

    public void unregisterThread() {
        threads.remove(Thread.currentThread());
    }

    /**
     * @return the names of the registered threads still alive
     */
    public List<String> getRegisteredThreads() {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<Thread, String> e : threads.entrySet()) {
            // Dead threads are left out of the answer but stay in the map until unregistered.
            if (e.getKey().isAlive()) {
                names.add(e.getValue());
            }
        }
        return names;
    }

    /**
     * @param name prefix of the thread names
     * @param numThreads the pool size; zero or less for an unbounded cached pool
     * @return an executor of daemon threads, shut down by {@link #shutdown()}
     */
    public ExecutorService createExecutor(final String name, int numThreads) {
        ThreadFactory tf = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named "name-1", "name-2" and so on per executor. They are daemons,
                // so they do not keep the JVM alive.
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        // A size of 0 or less gives a cached pool, which grows as needed.
        ExecutorService ex = numThreads > 0 ? Executors.newFixedThreadPool(numThreads, tf)
                                            : Executors.newCachedThreadPool(tf);
        // Recorded so that shutdown can stop it.
        executors.add(ex);
        return ex;
    }

    /** Registers the callback of the run-time parameter name of the operator at path. */
    public void registerRuntimeParam(String name, Path path, RuntimeParamCallback callback) {
        Map<Path, RuntimeParamCallback> m = runtimeParams.get(name);
        if (m == null) {
            m = new ConcurrentHashMap<Path, RuntimeParamCallback>();
            // putIfAbsent makes concurrent registrations of one name share a single inner map; the
            // map already stored wins and the new one is dropped.
            Map<Path, RuntimeParamCallback> old = runtimeParams.putIfAbsent(name, m);
            if (old != null) {
                m = old;
            }
        }
        // A second callback for the same name and path replaces the first.
        m.put(path, callback);
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /** Stops the executors made by {@link #createExecutor}. */
    public void shutdown() {
        shutdown = true;
        // Every executor is told to stop before any wait starts, so they all wind down together,
        // each with up to one second to finish.
        for (ExecutorService ex : executors) {
            ex.shutdownNow();
        }
        for (ExecutorService ex : executors) {
            try {
                ex.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted caller stops waiting and keeps its interrupt flag set; the
                // executors are still forgotten below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Cleared so that a second shutdown finds nothing to wait for.
        executors.clear();
    }
}
