/*
 * Runs an in-process StreamBase server that loads and runs code generated from an EventFlow module
 * builder. The private constructor builds a test runtime environment and a server bound to a port.
 * startServerWithModule then starts the server on an executor thread and compiles the builder's
 * main module into one SBAR container. It inits and starts every container and hands the server to
 * a callback, then stops the containers and shuts the server down in a finally block. Two latches,
 * released by the server's socket listener, order startup and shutdown. Artificial environment
 * entries are set as JVM system properties while the server lives, and their prior values are
 * restored at shutdown.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Server used to test the generated code.
 */
public class SimpleServer {

    private static final String CONTAINER_NAME = "default";
    /**
     * Static cache shared by every instance; only an in-memory SBAR is stored here, so later
     * constructions reuse it instead of calling createSystemSBAR again until resetSystemSBAR
     * clears it.
     */
    private static final AtomicReference<SBARGenerator.SBAR> SYSTEM_SBAR
        = new AtomicReference<SBARGenerator.SBAR>();

    private final EventFlowApplicationBuilder eventFlowApplicationBuilder;
    private final RuntimeEnv runtimeEnv;
    private final StreamBaseServer server;
    /**
     * Released either when the socket is set up or when runServer ends, so waiters in startServer
     * and shutdownServer do not hang if the server fails before listening.
     */
    private final CountDownLatch startupLatch = new CountDownLatch(1);
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);
    private final ExecutorService executor;
    /**
     * Moves NOT_STARTED to STARTED in startServer and to SHUTDOWN in shutdownServer; container and
     * generator accessors assert STARTED.
     */
    private final AtomicReference<State> state = new AtomicReference<State>(State.NOT_STARTED);
    private SBARGenerator sbarGen;

    /**
     * Holds null for keys that had no value before, so restoreEngineSystemProperties knows to
     * clear them.
     */
    private final Map<String, String> previousEngineSystemProperties = new HashMap<>();
    private Map<String, String> engineSystemProperties;


    public static void resetSystemSBAR() {
        SYSTEM_SBAR.set(null);
    }

    private SimpleServer(
            final EventFlowApplicationBuilder eventFlowApplicationBuilder)
            throws StreamBaseException, IOException {
        // Runs first so the properties are already in effect when the runtime environment and
        // server below are built; Collectors.toMap throws IllegalStateException if two entries
        // share a key.
        this.initEngineSystemProperties(Util.getArtificialEnvs().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
        this.eventFlowApplicationBuilder = eventFlowApplicationBuilder;
        this.runtimeEnv = new RuntimeEnv(new SBDConf(SBDConf.EMPTY_CONF.serialize()), TypecheckEnv.createTestTypecheckEnv());
        this.runtimeEnv.getTypecheckEnv().setNowImpl(Now.IMPL_DEFAULT);
        this.runtimeEnv.setIntermediateStreamDequeueEnabled(false);
        this.runtimeEnv.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        final SBARGenerator.SBAR sbar = getSystemSBAR();
        this.executor = this.runtimeEnv.createExecutor("SimpleTestServer", -1);
        final int port = this.runtimeEnv.getConfFile().getIntParameter(Util.freePort(), "server", "tcp-port");
        // socketIsSetUp releases the wait in startServer and serverIsClosed releases the wait in
        // shutdownServer.
        this.server = new StreamBaseServer(this.runtimeEnv, "", "", port, false, new NetServer.StateChangeListener() {
            @Override
            public void socketIsSetUp(final NetServer server) {
                SimpleServer.this.startupLatch.countDown();
            }
            @Override
            public void serverIsClosed(final NetServer server) {
                SimpleServer.this.shutdownLatch.countDown();
            }
        }, sbar, true);
    }

    /**
     * If construction or start fails, the error is wrapped and nothing is torn down. Otherwise the
     * finally block stops every container and shuts the server down even when the callback throws.
     * A failing container stop is logged and the loop goes on, but a failing server shutdown
     * throws, replacing any exception from the try block.
     */
    static void startServerWithModule(final EventFlowApplicationBuilder moduleBuilder, Consumer<SimpleServer> uponStarted) {
        SimpleServer simpleServer = null;
        try {
            simpleServer = new SimpleServer (moduleBuilder);
            simpleServer.startServer();
        } catch (StreamBaseException | IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot start simple server", e);
        }
        try {
            try {
                simpleServer.loadModuleInContainer();
                // Every container is initialized before any is started.
                for (final Container container : simpleServer.getContainerManager().containers()) {
                    container.init();
                }
                for (final Container container : simpleServer.getContainerManager().containers()) {
                    container.start();
                }
                uponStarted.accept(simpleServer);
            } catch (StreamBaseException e) {
                e.printStackTrace();
                throw new IllegalStateException ("Could not load / init container", e);
            }
        } finally {
            // Must run before shutdownServer, because getContainerManager asserts the STARTED
            // state that shutdownServer replaces.
            for (final Container container : simpleServer.getContainerManager().containers()) {
                try {
                    container.stop();
                } catch (StreamBaseException ce) {
                    System.err.println("Could not stop container:");
                    ce.printStackTrace();
                }
            }
            try {
                simpleServer.shutdownServer();
            } catch (InterruptedException | StreamBaseException e) {
                System.err.println("Could not stop server.");
                throw new IllegalStateException("Could not stop server.", e);
            }
        }
    }

    /**
     * If another thread cached an SBAR first, compareAndSet leaves that one in place, but this
     * call still returns the one it created; an SBAR that is not in memory is created anew on each
     * call.
     */
    private SBARGenerator.SBAR getSystemSBAR() throws StreamBaseException {
        SBARGenerator.SBAR rval = SYSTEM_SBAR.get();
        // When an SBAR is already cached, nothing is created here and the cached one is returned.
        if (rval == null) {
            rval = ContainerManager.createSystemSBAR(this.runtimeEnv);
            if (rval.inMemory()) {
                SYSTEM_SBAR.compareAndSet(null, rval);
            }
        }
        return rval;
    }

    private ContainerManager getContainerManager() {
        assert this.state.get() == State.STARTED : this.state.get();
        return this.server.getNode().getContainerManager();
    }

    private void startServer() throws InterruptedException {
        setEngineSystemProperties();
        // A second call finds the state already STARTED and does nothing; the server runs on the
        // executor so this thread can go on to wait on the latch.
        if (this.state.compareAndSet(State.NOT_STARTED, State.STARTED)) {
            this.executor.submit(() -> {
                try {
                    this.server.runServer();
                } catch (final Throwable t) {
                    Msg.error(t);
                } finally {
                    this.startupLatch.countDown();
                }
            });

            final ContainerManager cm = getContainerManager();
            // Registered before the wait so errors raised during startup are also forwarded at
            // debug level.
            cm.getEnv().addErrorListener(Msg::debug);

            // Wait for the server to start listening
            this.startupLatch.await();
        }
    }

    private void shutdownServer() throws InterruptedException, StreamBaseException {
        // shutdown stops new tasks but lets the running server task finish on its own.
        this.executor.shutdown();
        assert this.state.get() == State.STARTED;
        // getAndSet makes a repeated shutdown skip the wait and close steps; properties are
        // restored either way.
        final State oldState = this.state.getAndSet(State.SHUTDOWN);
        if (oldState == State.STARTED) {
            // Wait for the server to start listening
            this.startupLatch.await();

            this.server.shutdownServer(null, 0);
            // Wait for the server to finish shutting down.
            this.shutdownLatch.await();
        }
        restoreEngineSystemProperties();
    }

    /**
     * Resolves the main module's text, parses it into an App with empty parameters and the
     * top-level flag set, generates code, wraps the result in an SBAR container named "default"
     * and adds it to the running container manager.
     */
    private void loadModuleInContainer() throws StreamBaseException {
        final State s = this.state.get();
        assert  s == State.STARTED: s;
        final ModuleResolver resolver = this.eventFlowApplicationBuilder.getModuleResolver();
        final RunnableText unparsedApp = resolver.findModule(this.eventFlowApplicationBuilder.getMainModuleName());
        final AppParseContext parsectxt = new AppParseContext(resolver, this.runtimeEnv.getTypecheckEnv(), this.runtimeEnv.getConfFile());
        parsectxt.setIntermediateStreamDequeueEnabled(this.runtimeEnv.intermediateStreamDequeueEnabled());
        parsectxt.setAppDebuggingEnabled(false);
        final App app = App.create(unparsedApp, parsectxt,
                new ModuleParseContext(
                        new Params(), new Params(), AppGenUtil.TOP_LEVEL_FLAGSET), new NullProgressMonitor());
        // With assertions enabled, checks that each output stream has a schema before code
        // generation.
        for (final Stream stream : app.getOutputStreams()) {
            assert stream.getSchema() != null : stream.getName();
        }
        final AppGenResults compileResults = getSBARGenerator().generate(app, SBARGenerator.createClassName(CONTAINER_NAME, app), 16);
        final ContainerDescriptor cd = createContainerDescription(compileResults, CONTAINER_NAME);
        getContainerManager().addContainer(cd, null, null, ProgressMonitorWithWarnings.nullMonitor());
    }

    private SBARGenerator getSBARGenerator() throws StreamBaseException {
        assert this.state.get() == State.STARTED : this.state;
        // Created lazily on first use and then shared by loadModuleInContainer and
        // createContainerDescription.
        if (this.sbarGen == null) {
            final ContainerManager cm = getContainerManager();
            this.sbarGen = new SBARGenerator(cm.getEnv(),
                    this.eventFlowApplicationBuilder.getModuleResolver(), new Params(), new Params(), 1);
        }
        return this.sbarGen;
    }

    public ContainerDescriptor createContainerDescription(final AppGenResults compileResults, final String containerName) throws StreamBaseException {
        final SBARGenerator sbarGen = getSBARGenerator();
        final SBARGenerator.SBAR sbar = sbarGen.create(containerName, compileResults,
                null, ProgressMonitorWithWarnings.nullMonitor());
        final ContainerDescriptor appDescriptor = new SBARContainerDescriptor(containerName, sbar, Location.NOWHERE, "<test application>");
        // Tuple tracing follows the compiler's APPGEN TRACE_TUPLES property.
        appDescriptor.setTraceOptions(new TraceOptions(CompilerProperties.getInstance().APPGEN.TRACE_TUPLES));
        return appDescriptor;
    }

    private enum State {
        NOT_STARTED,
        STARTED,
        SHUTDOWN
    }

    /**
     * Records each key's current value before overwriting it, so restoreEngineSystemProperties can
     * undo the change.
     */
    private void initEngineSystemProperties(final Map<String, String> engineSystemProperties) {
        this.engineSystemProperties = engineSystemProperties;
        for (Map.Entry<String, String> ent: engineSystemProperties.entrySet()) {
            final String currVal = System.getProperty(ent.getKey());
            previousEngineSystemProperties.put(ent.getKey(), currVal);
            System.setProperty(ent.getKey(), ent.getValue());
        }
    }

    /**
     * Sets the same values again at start, in case they were changed after construction.
     */
    private void setEngineSystemProperties() {
        for (Map.Entry<String, String> ent: this.engineSystemProperties.entrySet()) {
            System.setProperty(ent.getKey(), ent.getValue());
        }
    }

    /**
     * A null prior value means the key was absent, so it is cleared; System.setProperty would
     * throw NullPointerException on a null value.
     */
    private void restoreEngineSystemProperties() {
        for (Map.Entry<String, String> ent: previousEngineSystemProperties.entrySet()) {
            if (ent.getValue() == null) {
                System.clearProperty(ent.getKey());
            } else {
                System.setProperty(ent.getKey(), ent.getValue());
            }
        }
    }

}
