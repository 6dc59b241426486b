/*
 * Loads a compiled EventFlow application's main module class through a per-container class loader,
 * then drives that module through init, start, suspend, resume and stop. Constructors first
 * resolve compilation info and a class loader, from an archive file or from in-memory class
 * definitions, and then load and initialize the main class. Lifecycle methods work with the
 * ContainerManager's shared lock and its connection registry: upstream connections are initialized
 * or started before the module and downstream connections after it, while suspend reverses that
 * order. Non-system containers report STARTING, START, STOPPING and STOPPED events on the system
 * container's control stream. A non-system container with no data directory of its own uses the
 * system container's directory, whose lock subdirectory marks it as in use. The class also keeps
 * per-container caches of expression variants, field transformers and lazily created evaluation
 * caches.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.CGCompiler;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.MultiOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * A Container is a representation of a single instance of an StreamBase EventFlow.
 */
public class Container implements Serializable {

    private static final long serialVersionUID = -2792396533628114639L;

    /**
     * Lifecycle state used for both the enqueue side and the dequeue side of a container; the
     * chosen value is stored here and passed on to the main module when it is instantiated or when
     * the status changes.
     */
    public enum StreamStatus implements Serializable {

        /**
         * The associated entity is enabled
         */
        ENABLED,

        /**
         * The associated entity is disabled
         */
        DISABLED,

        /**
         * The associated entity is disabled but will consume and discard
         * enqueued tuples
         */
        DROP_TUPLES;

        /**
         * Matches the constant name exactly and is case-sensitive, so "ENABLED" parses but
         * "enabled" fails here, although the String setters below accept it because they
         * upper-case first. Only IllegalArgumentException is converted into StreamBaseException; a
         * null argument makes Enum.valueOf throw NullPointerException, which is not caught.
         */
        public static StreamStatus getStatus(String streamStatus)
        throws StreamBaseException  {
            try {
                return StreamStatus.valueOf(streamStatus);
            } catch (IllegalArgumentException e) {
                throw new StreamBaseException("Invalid stream status: " + streamStatus);
            }
        }
    }

    /**
     * Flags that are combined in an EnumSet and are not exclusive of one another;
     * isChildContainer, isSystemGenerated and isNormalContainer each test this set.
     */
    public enum ContainerType {
        NORMAL,
        SYSTEM_GENERATED,
        PRE_CHILD,
        POST_CHILD;
    }

    /**
     * Owns a data directory and its "lock" subdirectory, whose existence marks the directory as in
     * use. The constructor creates the lock, cleanup removes it on stop, and reset recreates it
     * when the module is instantiated again.
     */
    private static class DataDir {
        final String containerName;
        final File directory;
        final File lockDirectory;
        final boolean isTemp;
        /**
         * False while this instance holds the lock directory; cleanup sets it to true after
         * removing the lock, and reset sets it back to false once the lock exists again.
         */
        boolean lockCleanedUp = false;

        /**
         * Resolves the directory in three steps: the datadir argument, then the compiler property,
         * then the conf file's server/datadir parameter, which falls back to "+TEMP+" when absent.
         */
        DataDir(String containerName, String datadir, RuntimeEnv env) throws ContainerException {
            this.containerName = containerName;
            if (Util.isEmpty(datadir)) {
                datadir = CompilerProperties.getInstance().SBD.STREAMBASE_DATADIR;
                if (Util.isEmpty(datadir)) {
                    try {
                        SBDConf confFile = env.getConfFile();
                        datadir = confFile.getParameter("+TEMP+", "server", "datadir");
                    } catch (StreamBaseException e) {
                        throw new ContainerException(e);
                    }
                }
            }

            // The "+TEMP+" value selects a freshly created temporary directory; isTemp then makes
            // cleanup delete the whole directory rather than only the lock.
            if ("+TEMP+".equals(datadir)) {
                this.directory = Util.createTempDirectory("sbdata-XXXXXXX");
                this.isTemp = true;
            } else {
                this.directory = new File(datadir);
                this.isTemp = false;
            }

            // A configured directory must already exist, because only the lock subdirectory is
            // created below.
            if (! this.directory.isDirectory()) {
                throw new ContainerException(Msg.format("Data directory: {0} does not exist", this.directory));
            }

            final boolean ignoreLock;
            try {
                // Defaults to false when the conf file does not set server/ignore-datadir-lock.
                ignoreLock = env.getConfFile().getBooleanParameter(false, "server", "ignore-datadir-lock");
                if (ignoreLock) {
                    Msg.warn("ignore-datadir-lock set to true in configuration file." +
                             " This can lead to disk query table corruption if more" +
                             " then one StreamBase Server points to the same datadir");
                }
            } catch (StreamBaseException e) {
                throw new ContainerException(e);
            }
            // The lock is a single child directory, so mkdir without parents is enough once the
            // directory check above has passed.
            this.lockDirectory = new File(this.directory, "lock");
            // An existing lock means another holder may be using this directory, so construction
            // fails unless ignoreLock is set.
            if (this.lockDirectory.exists() && !ignoreLock) {
                throw new ContainerException(Msg.format("Unable to create lock directory: {0} directory already exists",
                                                        this.lockDirectory.getAbsolutePath()));
            } else if ((!this.lockDirectory.exists()) && (!this.lockDirectory.mkdir())) {
                throw new ContainerException(Msg.format("Unable to create lock directory: {0}", this.lockDirectory.getAbsolutePath()));
            }
        }

        /**
         * Called before each module instantiation. Right after construction lockCleanedUp is
         * false, so the lock made by the constructor is kept; after a cleanup it must be created
         * again.
         */
        void reset() throws ContainerException {
            // Synchronizes on the directory File, the same monitor cleanup uses, so a reset and a
            // cleanup never interleave.
            synchronized(this.directory) {
                if (this.lockCleanedUp) {
                    if (this.lockDirectory.exists()) {
                        throw new ContainerException(Msg.format("Unable to create lock directory: {0} directory already exists",
                                                                this.lockDirectory.getAbsolutePath()));
                    }
                    // For a temporary directory cleanup deleted the whole tree, so mkdirs rebuilds
                    // the parent along with the lock; a configured directory still exists, so a
                    // plain mkdir is used.
                    final boolean mkdirStatus = this.isTemp ? this.lockDirectory.mkdirs() : this.lockDirectory.mkdir();
                    if (!mkdirStatus) {
                        throw new ContainerException(Msg.format("Unable to create lock directory: {0}", this.lockDirectory.getAbsolutePath()));
                    }
                }
                // Reached on both paths, so the lock is marked held whether it was just recreated
                // or kept from construction.
                this.lockCleanedUp = false;
            }
        }

        /**
         * Idempotent: once lockCleanedUp is true, later calls, such as a stop on a container that
         * was never started, do nothing.
         */
        void cleanup() {
            synchronized(this.directory) {
                if (!this.lockCleanedUp) {
                    // A missing lock directory is only logged; the flag is still set and the
                    // removal still runs.
                    if (! this.lockDirectory.exists()) {
                        Msg.error("Container: {0}. During shutdown: lock directory does not exist: {1}",
                                  this.containerName, this.lockDirectory.getAbsolutePath());
                    }
                    this.lockCleanedUp = true;
                    // Temporary directories lose all their data here, while a configured directory
                    // keeps its data and only loses its lock.
                    if (this.isTemp) {
                        Msg.debug("running cleanup for: {0}", this.directory);
                        Util.removeAll(this.directory);
                    } else {
                        Msg.debug("running cleanup for: {0}", this.lockDirectory);
                        Util.removeAll(this.lockDirectory);
                    }
                    // The streambase.uri system property is included only to identify the server
                    // in the debug log.
                    Msg.debug2("removed lockdir: {0}: {1}",System.getProperty("streambase.uri"), this.lockDirectory.getAbsolutePath());
                }
            }
        }

        @Override
        public String toString() {
            return directory.getAbsolutePath();
        }
    }

    /** Top-level module of this EventFlow. */
    private MainModule module = null;

    /** Type of this container. */
    private final Class<? extends MainModule> clazz;

    /** StreamBase Name of this container.  */
    private final String name;

    /** The status of the container's enqueue capability. */
    private volatile StreamStatus enqueueStatus;
    /** The status of the container's dequeue capability. */
    private volatile StreamStatus dequeueStatus;

    /**
     * True when the main class extends SystemModule. System containers refuse status changes,
     * suspend and resume, emit no control events, ignore remote-node notifications and always own
     * a DataDir.
     */
    private final boolean isSystemContainer;

    /**
     * Loader through which the main module class and its dependencies are loaded; close releases
     * it.
     */
    private final JarClassLoader classLoader;

    /**
     * Source of the shared lock, the runtime environment, the connection registry, the time
     * service and the system container.
     */
    private final ContainerManager containerManager;

    /**
     * Filled from the constructor argument with addAll, so the caller's set is copied rather than
     * kept.
     */
    private final EnumSet<ContainerType> containerType = EnumSet.noneOf(ContainerType.class);

    /**
     * Null only for a non-system container built without a datadir; getDataDir then falls back to
     * the system container's directory.
     */
    private final DataDir dataDir;

    /**
     * Replaced by the constructor and by modifyRuntimeTracing; InstantiateMod applies the current
     * value to each parallel module after initialization.
     */
    private TraceOptions traceOptions = new TraceOptions(/* isEnabled= */false);

    /**
     * Manages the lifecycle of an EventFlow embodied in a compiled container.
     *
     * @param containerManager
     *            the owning container manager
     * @param name
     *            the container name, used in logging and exception messages
     * @param appJar
     *            the archive holding the compiled classes for this container
     * @param streamConnections
     *            the list of stream connections for this container
     * @param enqueueStatus this Container's enqueue status
     * @param dequeueStatus this Container's dequeue status
     * @throws ContainerException if there's a problem instantiating the main
     *         module class for this container or reading compilation info from the appJar.
     */
    Container(ContainerManager containerManager,
              String name,
              File appJar,
              JarClassLoader.IsTemp isTemp,
              Set<ContainerConnection> streamConnections,
              Container.StreamStatus enqueueStatus,
              Container.StreamStatus dequeueStatus,
              EnumSet<ContainerType> containerType,
              String dataDir,
              TraceOptions traceOptions,
              OperatorResourceResolver resolver)
    throws ContainerException {
        // The compilation info is read from the archive manifest first, so the class loader and
        // the main class name both come from the same manifest.
        this(  readCompilationInfo(appJar), containerManager,
               name, appJar, isTemp, streamConnections, enqueueStatus,
               dequeueStatus, containerType, dataDir, traceOptions, resolver );
    }

    /**
     * Exists so that one CompilationInfo can be passed both to getJarClassLoader and to the main
     * constructor without reading the manifest twice.
     */
    private Container(CompilationInfo ci,
                      ContainerManager containerManager,
                      String name,
                      File appJar,
                      JarClassLoader.IsTemp isTemp,
                      Set<ContainerConnection> streamConnections,
                      Container.StreamStatus enqueueStatus,
                      Container.StreamStatus dequeueStatus,
                      EnumSet<ContainerType> containerType,
                      String dataDir,
                      TraceOptions traceOptions,
                      OperatorResourceResolver resolver)
    throws ContainerException {
        this(containerManager, name, getJarClassLoader(containerManager, ci, name, appJar, isTemp), ci,
             streamConnections, enqueueStatus,
             dequeueStatus, containerType,
             dataDir, traceOptions, resolver);
    }

    /**
     * Builds the class loader from in-memory class definitions, parented on the container
     * manager's loader, and takes the compilation info from those same definitions.
     */
    Container(ContainerManager containerManager,
            String name,
            CGCompiler.InMemoryClassDefs classDefs,
            Set<ContainerConnection> streamConnections,
            Container.StreamStatus enqueueStatus,
            Container.StreamStatus dequeueStatus,
            EnumSet<ContainerType> containerType,
            String dataDir,
            TraceOptions traceOptions,
            OperatorResourceResolver opResolver)
            throws ContainerException {
        this(containerManager,
             name,
             classDefs.newClassLoader(containerManager.getClassLoader()),
             classDefs.getCompilationInfo(),
             streamConnections,
             enqueueStatus,
             dequeueStatus,
             containerType,
             dataDir,
             traceOptions,
             opResolver);
    }

    /**
     * Main constructor; every other constructor ends here with a ready class loader and
     * compilation info.
     */
    Container(ContainerManager containerManager,
              String name,
              JarClassLoader classLoader,
              CompilationInfo compilationInfo,
              Set<ContainerConnection> streamConnections,
              Container.StreamStatus enqueueStatus,
              Container.StreamStatus dequeueStatus,
              EnumSet<ContainerType> containerType,
              String dataDir,
              TraceOptions traceOptions,
              OperatorResourceResolver resolver)
    throws ContainerException {

        this.containerManager = containerManager;
        this.name = name;
        // A null argument is replaced with disabled tracing so traceOptions is never null.
        this.traceOptions = (traceOptions == null) ? new TraceOptions(/* isEnabled=*/false) : traceOptions;
        this.classLoader = classLoader;

        // A non-empty per-container resolver is combined with the environment's resolver
        this.opResolver = (resolver != null && ! resolver.isEmpty())
            ? new MultiOperatorResourceResolver(resolver, containerManager.getEnv().getTypecheckEnv().getOperatorResourceResolver())
            : containerManager.getEnv().getTypecheckEnv().getOperatorResourceResolver();

        // Stream connections are registered with the manager before the main class is loaded.
        this.getContainerManager().registerContainerConnections(streamConnections);

        // The compilation info maps this container name to its generated main class; the assert is
        // checked only when assertions are enabled.
        final String mainClassName = compilationInfo.getMainClassName(name);
        assert mainClassName != null;
        Msg.debug2("Name: {0}; Main class name: {1}", name, mainClassName);
        try {
            // Passing initialize=true runs the class's static initializers now, so their failures
            // surface here as Errors and are wrapped below rather than at instantiation time.
            clazz = (Class<? extends MainModule>) Class.forName(mainClassName, /*initialize*/true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new ContainerException(Msg.format("Unable to load application main class: {0}", mainClassName), e);
        } catch (NoClassDefFoundError e) {
            throw new ContainerException(Msg.format("Unable to load application main class: {0}", mainClassName), e);
        } catch (Error e) {
            Msg.debug(e);
            throw new ContainerException(Msg.format("Unable to load application main class: {0}", mainClassName), e);
        }

        // System containers are recognized by the type of their main class, not by their name or
        // container type flags.
        this.isSystemContainer = SystemModule.class.isAssignableFrom(this.clazz);
        if (isSystemContainer) {
            // A system container always gets a DataDir, resolving defaults when dataDir is empty,
            // which is why the fallback in getDataDir ends there.
            this.dataDir = new DataDir(name, dataDir, containerManager.getEnv());
        } else {
            // An empty datadir for a normal container means no lock of its own is taken.
            if (Util.isEmpty(dataDir)) {
                this.dataDir = null; // DataDir will be inferred from system container
            }
            else {
                this.dataDir = new DataDir(name, dataDir, containerManager.getEnv());
            }

            // A mismatch between the vendor recorded at compile time and the running JVM's
            // java.vendor produces only a warning, never a failure.
            final String jvmVendor = System.getProperty("java.vendor");
            if (!compilationInfo.getJvmVendor().equals(jvmVendor)) {
                Msg.warn("Container {0}: Application was generated using a"
                         +" different Vendors JVM.  Current vendor: {1}"
                         +" compiled vendor: {2}.  This can cause serious"
                         +" application performance problems.",
                         name,
                         jvmVendor,
                         compilationInfo.getJvmVendor());
            }
        }

        // The statuses are only stored here; the module receives them when it is instantiated.
        this.enqueueStatus = enqueueStatus;
        this.dequeueStatus = dequeueStatus;
        this.containerType.addAll(containerType);
    }

    /**
     * Puts the application archive on a new loader's class path; if the archive holds an entry
     * "container-jars/<name>.jar", that inner archive is extracted and added too. For a container
     * named "app" the entry "container-jars/app.jar" is copied to a temporary file whose name
     * begins with "precompiled-app".
     */
    private static JarClassLoader getJarClassLoader(ContainerManager containerManager,
                                                    CompilationInfo ci,
                                                    String name,
                                                    File appJar,
                                                    JarClassLoader.IsTemp isTemp) throws ContainerException {
    	JarFile jf = null;
    	JarClassLoader jarClassLoader;
        try {
            // The loader's parent is the manager's class loader, and its label names the container
            // in the loader's own messages.
            jarClassLoader = new JarClassLoader(containerManager.getClassLoader(), "Container " + name);
            jarClassLoader.addToClassPath(appJar, isTemp);

            jf = new JarFile(appJar);
            final ZipEntry entry = jf.getEntry("container-jars/" + name + ".jar");

            if (entry != null) {
                InputStream inputStream = jf.getInputStream(entry);
                final File outFile = Util.createTempFile("precompiled-" + name, ".jar");
                // The extracted copy is removed when the JVM exits, which is why it is added below
                // as NOT_TEMPORARY instead of being handed to the loader's temporary-file
                // handling.
                outFile.deleteOnExit();
                Util.drainStream(inputStream, outFile);

                jarClassLoader.addToClassPath(outFile, JarClassLoader.IsTemp.NOT_TEMPORARY);
            }

        } catch (IOException e) {
            throw new ContainerException(e);
        } finally {
        	// The JarFile is closed on every path, including after an IOException.
        	Util.close(jf);
        }
		return jarClassLoader;
	}

	public ContainerManager getContainerManager() {
        return containerManager;
    }

    public boolean isSystemContainer() {
        return isSystemContainer;
    }

    public StreamStatus getEnqueueStatus() {
        return enqueueStatus;
    }

    /**
     * Upper-cases the text before parsing, so "drop_tuples" selects DROP_TUPLES; any other name
     * becomes a ContainerException.
     */
    public void setEnqueueStatus(String status) throws ContainerException {
        try {
            setEnqueueStatus(StreamStatus.valueOf(status.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new ContainerException(Msg.format("Invalid stream status: {0}", status));
        }
    }

    /**
     * The volatile field is updated before taking the manager lock, so readers see the new value
     * at once; under the lock it is pushed to a live module. Without a module the stored value
     * takes effect at the next instantiation.
     */
    public void setEnqueueStatus(Container.StreamStatus newStatus)
        throws ContainerException {
    	// System containers always keep the status they were created with.
    	if (isSystemContainer) {
    		throw new ContainerException("Unable to change enqueue status for system container");
    	}
        enqueueStatus = newStatus;
        synchronized (containerManager.getLock()) {
            if (module != null) {
                try {
                    module.setEnqueueStatus(newStatus);
                } catch (StreamBaseException e) {
                    throw new ContainerException(e);
                }
            }
        }
    }

    public StreamStatus getDequeueStatus() {
        return dequeueStatus;
    }

    /**
     * Same parsing as the enqueue variant: upper-cased, then any unknown name becomes a
     * ContainerException.
     */
    public void setDequeueStatus(String status) throws ContainerException {
        try {
            setDequeueStatus(StreamStatus.valueOf(status.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new ContainerException(Msg.format("Invalid stream status: {0}", status));
        }
    }

    /**
     * Mirrors setEnqueueStatus: store first, then forward to a live module under the manager lock.
     */
    public void setDequeueStatus(Container.StreamStatus newStatus)
        throws ContainerException {
    	if (isSystemContainer) {
    		throw new ContainerException("Unable to change dequeue status for system container");
    	}
        dequeueStatus = newStatus;
        synchronized (containerManager.getLock()) {
            if (module != null) {
                try {
                    module.setDequeueStatus(newStatus);
                } catch (StreamBaseException e) {
                    throw new ContainerException(e);
                }
            }
        }
    }

    /**
     * Only valid on a stopped container. The setup is removed, a new module is instantiated
     * through init, and the setup is added back under this container.
     */
    public void reset() throws StreamBaseException {
        if (module != null) {
            throw new StreamBaseException(Msg.format("Container {0} must be stopped to reset it", getName()));
        }

        containerManager.removeContainerSetup(getName());
        init();
        containerManager.addContainerSetup(this);
    }

    public boolean isInitialized() {
        return module != null;
    }

    /**
     * Reads the field once into a local, so a concurrent stop clearing module cannot turn a passed
     * null check into a null return.
     */
    public MainModule getModule() throws ContainerNotStartedException {
        MainModule m = module;
        if (m == null) {
            throw new ContainerNotStartedException(name);
        }
        return m;
    }

    public String getName() {
        return name;
    }

    /**
     * Containers are equal when their names are equal, whatever their class loaders or modules
     * are.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Container) {
            Container c = (Container) o;

            return name.equals(c.name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the name.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public Class<? extends MainModule> getModuleClass() {
        return clazz;
    }

    public TraceOptions getTraceOptions() {
        return traceOptions;
    }

    /**
     * Create and initialize an instance of the module that implements this
     * FlowFile. Also makes connections to any other container instances.
     */
    public void init() throws StreamBaseException {
        // make sure all upstream connections of all containers are initialized
        synchronized (containerManager.getLock()) {
            // Iterates a snapshot copy, so changes c.init may make to the manager's connection
            // collection do not disturb the loop.
            for (ContainerConnection c : new ArrayList<ContainerConnection>(containerManager.getUpstreamConnections(this))) {
                c.init(containerManager);
            }
        }

        // instantiate this module
        if (module == null) {
            // Skipped when a module already exists, so calling init on an initialized container
            // only re-initializes its connections. Instantiation runs outside the manager lock.
            doInstantiateModule();
        }

        // make sure all downstream connections of all containers are initialized
        synchronized (containerManager.getLock()) {
            // Downstream connections are initialized only after the module exists, since they
            // attach to this container's streams.
            for (ContainerConnection c : new ArrayList<ContainerConnection>(containerManager.getDownstreamConnections(this))) {
                c.init(containerManager);
            }
        }
    }

    /**
     * Runs the instantiation as a transaction at the isolation level the main class itself
     * declares.
     */
    private final void doInstantiateModule() throws StreamBaseException {
        new InstantiateMod(getName(), findModuleTxnIsoLevel(clazz)).executeTask();
    }

    /**
     * Uses reflection to call a public no-argument static getClassTransactionIsolationLevel on the
     * class; getMethod also finds an inherited public one. Every failure, including an exception
     * thrown by that method, is wrapped in StreamBaseException.
     */
    private static TransactionIsolationLevel findModuleTxnIsoLevel(
            Class<? extends Module> clazz) throws StreamBaseException {
        try {
            return (TransactionIsolationLevel) clazz.getMethod(
                    "getClassTransactionIsolationLevel", new Class[0])
                    .invoke(null, new Object[0]);
        } catch (Exception e) {
            throw new StreamBaseException(
                    "Error while trying to find or invoke static method getTransactionIsolationLevel", e);
        }
    }

    /**
     * Transaction body that builds and initializes the module. Its order matters: the data
     * directory lock first, then instantiation with the stored statuses, time service registration
     * before initMain, then setup registration and tracing.
     */
    private class InstantiateMod extends AbstractTransaction {
        InstantiateMod(String id, TransactionIsolationLevel txnLevel) {
            super(id, txnLevel);
        }
        public void executeTaskImpl() throws StreamBaseException {
            if (dataDir != null) {
                // Recreates the lock removed by a previous stop, so a restarted container takes
                // its data directory again before any module code runs.
                dataDir.reset();
            }
            Msg.debug("init container: {0}: class: {1}", name, clazz.getName());
            module = MainModule.instantiate(name,
                                            clazz,
                                            containerManager.getEnv(),
                                            Container.this,
                                            enqueueStatus,
                                            dequeueStatus);

            // Passing null as the current service only registers the module with the new service;
            // the registration happens before initMain.
            TimeServiceInternal timeService = containerManager.getTimeServiceForContainer(Container.this);
            if (timeService != null) {
                notifyTimeServiceChange(null, timeService);
            }
            module.initMain();


            synchronized (containerManager.getLock()) {
                // The manager's setup is updated under its shared lock, the same monitor the
                // lifecycle methods hold.
                containerManager.addContainerSetup(Container.this);
            }

            // getModule cannot throw here because module was assigned above; only ParallelModule
            // instances receive the trace options.
            for (Module m : getModule().getAllModules()) {
                if ( m instanceof ParallelModule) {
                    ParallelModule pm = (ParallelModule) m;
                    pm.modifyRuntimeTracing(traceOptions);
                }
            }
        }
    }


    /**
     * Wrap up this FlowFile instance.
     * @throws StreamBaseException
     */
    public void stop() throws StreamBaseException {
        // Everything runs under the manager lock. The STOPPING event goes first, then connection
        // teardown; the module is still stopped if teardown fails, the data directory is cleaned
        // even if stopping fails, and STOPPED is sent last.
        synchronized (containerManager.getLock()) {
            try {
                try {
                    if (module != null) {
                        enqueueContainerControlEvent(Constants.ContainerState.STOPPING);
                        try {
                            // close connections we have open to other containers
                            containerManager.tearDownContainerConnections(this);

                        } finally {

                            // Placed in a finally block so stopMain runs even when tearing down
                            // connections throws.
                            Msg.debug("Stopping container: {0}", getName());
                            new AbstractTransaction(getName(), findModuleTxnIsoLevel(clazz)) {
                                public void executeTaskImpl() throws StreamBaseException {
                                    try {
                                        // An interrupt while waiting for the module to stop is
                                        // reported as StreamBaseException.
                                        module.stopMain();
                                    } catch (InterruptedException e) {
                                        throw new StreamBaseException(e);
                                    }
                                }
                            }.executeTask();
                            Msg.debug("Container {0} stopped", getName());
                        }
                    }
                } finally {
                    // Runs even when no module exists, which is harmless because DataDir.cleanup
                    // only acts once.
                    if (dataDir != null) {
                        dataDir.cleanup();
                    }
                }
            } finally {
                // Module is still set even if stopMain failed, so STOPPED is always emitted and
                // the field is always cleared after a started container stops.
                if ( module != null) {
                    enqueueContainerControlEvent(Constants.ContainerState.STOPPED);
                    module = null;
                }
            }
        }
    }

    /**
     * Both checks run before the manager lock is taken. Downstream connections are suspended
     * first, then the module, then upstream connections, the reverse of resume.
     */
    public void suspend() throws StreamBaseException {
        if (isSystemContainer()) {
            throw new ContainerException(Msg.format("Cannot suspend system container named: {0}", getName()));
        }

        // A module that exists but was never started cannot be suspended; resume would start it
        // instead.
        if ((module == null) || module.neverStarted()) {
            throw new ContainerException(Msg.format("Cannot suspend container: {0}, it has never been started", getName()));
        }

        synchronized (containerManager.getLock()) {
            for (ContainerConnection c : containerManager.getDownstreamConnections(this)) {
                c.suspend(containerManager);
            }

            Msg.debug("Suspending container: {0}", getName());
            module.suspendMain();

            for (ContainerConnection c : containerManager.getUpstreamConnections(this)) {
                c.suspend(containerManager);
            }
        }
    }

    /**
     * Under the manager lock, a container that is not initialized or never started is fully
     * started; otherwise upstream connections resume first, then the module, then downstream
     * connections.
     */
    public void resume() throws StreamBaseException {
        if (isSystemContainer()) {
            throw new ContainerException(Msg.format("Cannot resume system container named: {0}", getName()));
        }
        synchronized (containerManager.getLock()) {
            if ((module == null) || module.neverStarted()) {
                start();
            } else {
                for (ContainerConnection c : containerManager.getUpstreamConnections(this)) {
                    c.resume(containerManager);
                }

                Msg.debug("Resuming container: {0}", getName());
                module.resumeMain();

                for (ContainerConnection c : containerManager.getDownstreamConnections(this)) {
                    c.resume(containerManager);
                }
            }
        }
    }

    /**
     * System containers ignore remote-node events; other containers need an initialized module,
     * which the assert checks only when assertions are enabled.
     */
    void remoteNodeNotification(RemoteNodeState remoteNodeState, String remoteNodeName) {
        if( isSystemContainer() ) {
            return;
        }
        assert isInitialized() :
            Msg.format("MainModule of Container {0} has not been properly initialized", this);
        module.remoteNodeNotification(remoteNodeState,remoteNodeName);
    }

    /**
     * Same guard as remoteNodeNotification; the quorum-loss details are forwarded to the module
     * unchanged.
     */
    void remoteQuorumLost(String availabilityZoneName, String reason) {
        if( isSystemContainer() ) {
            return;
        }
        assert isInitialized() :
            Msg.format("MainModule of Container {0} has not been properly initialized", this);
        module.remoteQuorumLost(availabilityZoneName, reason);
    }

    /**
     * The parameter shadows the container's name field, so the partition's name, not the
     * container's, is passed to the module.
     */
    void partitionActive(String name) {
        if( isSystemContainer() ) {
            return;
        }
        assert isInitialized() :
            Msg.format("MainModule of Container {0} has not been properly initialized", this);
        module.partitionActive(name);
    }

    /**
     * Same guard and shadowed name parameter as partitionActive.
     */
    void partitionNotActive(String name) {
        if( isSystemContainer() ) {
            return;
        }
        assert isInitialized() :
            Msg.format("MainModule of Container {0} has not been properly initialized", this);
        module.partitionNotActive(name);
    }

    /**
     * Under the manager lock, stops sync threads downstream, then in this module if one exists,
     * then upstream.
     */
    void stopSyncThread() throws StreamBaseException {
        synchronized (containerManager.getLock()) {
            for (ContainerConnection c : containerManager.getDownstreamConnections(this)) {
                c.stopSyncThread(containerManager);
            }
            if ( module != null ) {
                // Container Module objects are created lazily,
                // and they can NullPointer on this call.
                module.stopSyncThread();
            }
            for (ContainerConnection c : containerManager.getUpstreamConnections(this)) {
                c.stopSyncThread(containerManager);
            }
        }
    }

    public void start() throws StreamBaseException {
        // The PARALLEL_CONTAINER_STARTUP property decides whether startup holds the manager lock;
        // when it is set, containers can start without waiting on one another.
        if (CompilerProperties.getInstance().SYSTEM.PARALLEL_CONTAINER_STARTUP) {
            startImpl();
        } else {
            long start = System.nanoTime();
            synchronized (containerManager.getLock()) {
                // Logs the lock wait in milliseconds by integer division, so 2,500,000 ns is
                // reported as 2 ms.
                Msg.debug("Got lock to start container {0} in {1} ms",
                          getName(),
                          (System.nanoTime() - start)/(1000*1000));
                startImpl();
            }
        }
    }

    /**
     * STARTING is emitted first, upstream connections are started, the module is created if
     * missing, started under its own lock if not already running, START is emitted, and downstream
     * connections are started last.
     */
    private void startImpl() throws StreamBaseException {
        long start = System.nanoTime();
        enqueueContainerControlEvent(Constants.ContainerState.STARTING);
        // make sure all upstream connections of all containers are started
        for (ContainerConnection c : new ArrayList<ContainerConnection>(containerManager.getUpstreamConnections(this))) {
            c.start(containerManager);
        }
        if (module == null) {
            init();
        }

        // START is sent only when this call actually started the module, and only after the module
        // lock is released.
        boolean enqueueStartTuple = false;
        Lock l = module.getLock();
        l.lock();
        try {
            if (!module.isStarted()) {
                // Read before startMain because starting changes the answer; it only decides
                // whether the first-start debug message is logged.
                boolean neverStarted = module.neverStarted();
                module.startMain();
                if (neverStarted) {
                    Msg.debug("container {0} started", getName());
                }
                enqueueStartTuple = true;
            }
        } finally {
            l.unlock();
        }
        if (enqueueStartTuple) {
            enqueueContainerControlEvent(Constants.ContainerState.START);
        }

        // make sure all downstream connections of all containers are started
        for (ContainerConnection c : new ArrayList<ContainerConnection>(containerManager.getDownstreamConnections(this))) {
            c.start(containerManager);
        }
        Msg.debug("Finished starting container {0} in {1} ms",
                  getName(),
                  (System.nanoTime() - start)/(1000*1000));
    }

    /**
     * Builds a control tuple naming this container and the state, by number and by text, and
     * enqueues it on the system container's control stream. System containers emit nothing.
     */
    private void enqueueContainerControlEvent(Constants.ContainerState status)
    throws NonExistentContainerException {
    	if (isSystemContainer()) {
    		return;
    	}
        // Looked up outside the try, so a missing system container propagates as
        // NonExistentContainerException instead of being logged.
        Container systemContainer = containerManager.getSystemContainer();
        Tuple controlTuple = null;
    	try {
			StreamInfo streamInfo = systemContainer.getModule().getMetaData().getStream(
					SystemApp.CONTROL_STREAM, CaptureTransformStrategy.FLATTEN );
			Enqueuer enq = streamInfo.getEnqueuer();
			controlTuple = ControlStream.newTuple(
					ControlStream.Subsystems.CONTAINER, status.toInt(), getName(), status.toString(), null);
            // The enqueue is done under the control stream's parallel root lock, and is skipped
            // with a debug message when that root refuses enqueues.
            Lock l = enq.getParallelRoot().getLock();
            l.lock();
            try {
                if (enq.getParallelRoot().canEnqueue()) {
                    enq.enqueue(controlTuple);
                } else {
                    Msg.debug("Unable to enqueue control tuple, canEnqueue() returned false: {0}",
                              controlTuple);
                }
            } finally {
                l.unlock();
            }
		} catch (StreamBaseException e) {
			Msg.debug(e);
			// A null tuple means the failure came before the tuple was built, so there is no tuple
			// to include in the error message.
			if (controlTuple == null) {
				Msg.error("Error enqueuing control stream tuple: {0}", e);
			} else {
				Msg.error("Error enqueuing control stream tuple {0}: {1}",
					controlTuple, e);
			}
		}
    }

    public JarClassLoader getClassLoader() {
        return classLoader;
    }


    // ----------------------------------------------------------------------------------------
    // Methods used by ContainerConnectionListeners to attach themselves to
    // particular streams in Container instances.
    // ----------------------------------------------------------------------------------------

    /**
     * Helper function to retrieve a stream's StreamConnections object.
     * <p>
     * Right now, we try <i>two</i> strategies to retrieve a stream's
     * StreamConnections object. On the first try, we try to use the flattened
     * schema. If that finds nothing, we then try to use the nested schema to
     * find the stream.
     *
     * @return a non-null StreamConnections object.
     */
    private Module.StreamConnections getCCStream(Module mod, ContainerConnection cc)
            throws ContainerConnectionException {

        // The flattened lookup is tried first and the nested one only when it finds nothing; the
        // error message uses the source path's first component as the container name.
        Module.StreamConnections info = mod.getStreamConnections(
                cc.getSourcePath(), CaptureTransformStrategy.FLATTEN);
        if (info == null) {
            info = mod.getStreamConnections(cc.getSourcePath(),
                    CaptureTransformStrategy.NEST);
        }

        if (info == null) {
            throw new ContainerConnectionException(Msg.format("Cannot find source: {0} in container: {1}",
                                                              cc.getSourcePath(), cc.getSourcePath().getFirstComponent()), this);
        }

        return info;
    }

    /**
     * Add a ContainerConnectionListener's target to this container's sources
     */
    void callAddTarget(ContainerConnection cc) throws ContainerConnectionException {
        // Finds the module that owns the source path and changes its stream targets under that
        // module's parallel root lock, the same kind of lock held around enqueue in
        // enqueueContainerControlEvent. A module must already exist.
        Module mod = module.getContainingModule(cc.getSourcePath());
        Lock l = mod.getParallelRoot().getLock();
        l.lock();
        try {
            getCCStream(mod, cc).addStreamTarget(cc.getConnection());
        } finally {
            l.unlock();
        }
    }

    /**
     * Remove a ContainerConnectionListener's target from this container's
     * sources
     */
    void callRemoveTarget(ContainerConnection cc) throws ContainerConnectionException {
        // Does nothing when no connection is attached. The finally clears the connection even when
        // removal fails, so a second call does nothing.
        try {
            if (cc.getConnection() != null) {
                Module mod = module.getContainingModule(cc.getSourcePath());
                Lock l = mod.getParallelRoot().getLock();
                l.lock();
                try {
                    getCCStream(mod, cc).removeStreamTarget(cc.getConnection());
                } finally {
                    l.unlock();
                }
            }
        } finally {
            cc.setConnection(null);
        }
    }

    /**
     * Scans every raw stream, connected ones included, turns each stream connection declaration
     * into a connection mapping string, and registers the parsed connection with the manager.
     */
    void addAppContainerConnections() throws ContainerConnectionException, ContainerException {
        // get a collection of the raw streams, including connected ones
        Collection<StreamInfo> streams = getModule().getMetaData().getStreams(
                /* includeConnected= */true, CaptureTransformStrategy.RAW);

        for (StreamInfo stream : streams) {
            // Streams with no connection text are not part of any container connection.
            if (Util.isEmpty(stream.getConnection())) {
                continue;
            }
            // this stream is involved in a container connection
            String connection = stream.getConnection();
            final String connectionWhere = stream.getConnectionFilter();
            ContainerConnection.Synchronicity sync;
            // A leading synchronicity operator is stripped and selects the mode; text with no
            // operator defaults to asynchronous.
            if (connection.startsWith(ContainerConnection.Synchronicity.ASYNCHRONOUS.OP)) {
                sync = ContainerConnection.Synchronicity.ASYNCHRONOUS;
                connection = connection.substring(ContainerConnection.Synchronicity.ASYNCHRONOUS.OP.length());
            } else if (connection.startsWith(ContainerConnection.Synchronicity.SYNCHRONOUS.OP)) {
                sync = ContainerConnection.Synchronicity.SYNCHRONOUS;
                connection = connection.substring(ContainerConnection.Synchronicity.SYNCHRONOUS.OP.length());
            } else {
                sync = ContainerConnection.Synchronicity.ASYNCHRONOUS;
            }

            String connString;
            // Direction sets the order: an input stream at path P with target text Q gives P + OP
            // + Q, and an output stream gives Q + OP + P, where OP is the chosen mode's operator.
            if (stream.isInputStream()) {
                connString = Msg.format("{0}{1}{2}", stream.getProps().getPath(), sync.OP, connection);
            } else if (stream.isOutputStream()) {
                connString = Msg.format("{0}{1}{2}", connection, sync.OP, stream.getProps().getPath());
            } else {
                // A stream that is neither input nor output cannot carry a connection, so the
                // connection is rejected.
                throw new ContainerConnectionException(Stream.invalidConnectionExpressionMessage(stream.getProps().getPath().toString(), connection), this);
            }

            // The filter and the server conf file are passed in with the mapping string, and the
            // result is registered with this container's manager.
            ContainerConnection cc = ContainerConnection.parseConnectionMapping(getName(), connString, connectionWhere, getContainerManager().getEnv().getConfFile());

            getContainerManager().registerContainerConnection(cc);
        }

    }

    /**
     * Builds an XML-like description: a container element with status, state and optional datadir,
     * one container-connection element per connection, then the module's own description. The
     * module must exist, because its state is read directly.
     */
    public String describe() {
        StringBuilder d = new StringBuilder();

        d.append("<container name=").append(Util.quote(name));
        d.append(" enqueue=").append(Util.quote(getEnqueueStatus()));
        d.append(" dequeue=").append(Util.quote(getDequeueStatus()));
        d.append(" state=").append(Util.quote(module.getState()));

        if (dataDir != null) {
            d.append(" datadir=").append(Util.quote(dataDir.directory.getAbsolutePath()));
        }

        d.append(">\n");

        // The TreeSet sorts the connections and merges any connection found in both the upstream
        // and downstream collections.
        Set<ContainerConnection> connections = new TreeSet<ContainerConnection>();
        connections.addAll(containerManager.getUpstreamConnections(this));
        connections.addAll(containerManager.getDownstreamConnections(this));

        if (!Util.isEmpty(connections)) {
            for (ContainerConnection sc : connections) {
                d.append("  <container-connection");
                d.append(" source=").append(Util.quote(sc.getSrcEndpoint()));
                d.append(" dest=").append(Util.quote(sc.getDestEndpoint()));
                d.append(" synchronicity=").append(Util.quote(sc.getSynchronicity()));
                if (!Util.isEmpty(sc.getWhereExpression())) {
                    // Only the where expression is XML-escaped; the other attribute values go
                    // through Util.quote.
                    d.append(" where=").append(Util.quote(Xml.xmlEscape(sc.getWhereExpression())));
                }
                d.append("/>\n");
            }
        }

        module.describe(d);

        d.append("</container>");


        return d.toString();
    }

    /**
     * Reads the manifest of the archive on disk; an IOException becomes a ContainerException
     * naming the archive, and the JarFile is closed either way.
     */
    public static CompilationInfo readCompilationInfo(File appJar) throws ContainerException {
    	JarFile jarFile = null;
        try {
            jarFile = new JarFile(appJar);
            return new CompilationInfo(jarFile.getManifest(), appJar.getAbsolutePath());
        } catch (IOException e) {
            Msg.debug2(e);
            throw new ContainerException(Msg.format("Unable to read manifest from StreamBase Application Archive: {0}", appJar), e);
        } finally {
            Util.close(jarFile);
        }
    }

    public static CompilationInfo readCompilationInfo(byte[] appBytes)
            throws ContainerException {
        JarInputStream jarIn = null;
        try {
            jarIn = new JarInputStream(new ByteArrayInputStream(appBytes));
            // JarInputStream returns a null manifest for input without one, so a missing manifest
            // is raised as IOException to share the error path below.
            if (jarIn.getManifest() == null) {
                // not an archive (e.g. the text of a deployment file)
                throw new IOException("no manifest");
            }
            return new CompilationInfo(jarIn.getManifest(), "(in memory)");
        } catch (IOException e) {
            Msg.debug2(e);
            throw new ContainerException(
                    Msg.format("Unable to read manifest from (in memory) StreamBase Application Archive"), e);
        } finally {
            Util.close(jarIn);
        }
    }

    /**
     * Closes this container's class loader, cleaning up its temporary
     * directories as configured.
     */
    public void close() {
        // The DELETE_TEMP_DIR property decides whether the loader's temporary directories are
        // deleted.
        classLoader.closeAll(CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR);
    }

    public boolean isChildContainer() {
        // True when either child flag is present, even if NORMAL is set as well.
        return containerType.contains(ContainerType.PRE_CHILD)
        || containerType.contains(ContainerType.POST_CHILD);
    }

    public boolean isSystemGenerated() {
        // Tests only the SYSTEM_GENERATED flag; other flags may also be set.
        return containerType.contains(ContainerType.SYSTEM_GENERATED);
    }

    public boolean isNormalContainer() {
        return containerType.contains(ContainerType.NORMAL) || containerType.isEmpty(); // an empty type set counts as normal
    }

    /**
     * Falls back to the system container's directory; a system container always has its own
     * DataDir, so this falls back at most once.
     */
    public File getDataDir() throws NonExistentContainerException {
        if (dataDir == null) {
            return containerManager.getSystemContainer().getDataDir();
        }
        return dataDir.directory;
    }

    /**
     * This method turns on/off tracing for the entire FlowFile.
     *
     * @param traceOptions the trace options to apply.
     */
    public void modifyRuntimeTracing(TraceOptions traceOptions) throws StreamBaseException {
        // Tracing must have been enabled when the application was generated. The new options are
        // stored at once, but each parallel module applies them later on its own scheduled task,
        // where errors are only logged.
        if (! module.traceEnabled()) {
            throw new StreamBaseException(
                            Msg.format("{0}: Unable to enable tracing.  Tracing was not enabled at generation time",
                                         getName()));
        }
        this.traceOptions = traceOptions;
        for (Module m : getModule().getAllModules()) {
            if ( m instanceof ParallelModule) {
                final ParallelModule pm = (ParallelModule) m;
                pm.schedule(new ModuleRunnable() {
                    @Override
                    public void run() throws EvalException {
                        try {
                            pm.modifyRuntimeTracing(traceOptions);
                        } catch (StreamBaseException e) {
                            Msg.error(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Given a path, find the module containing it and return the table
     * named by the last component of the path.
     *
     * @param path
     *            the path of the table to resolve.
     *
     * @return the external table that was found, or null if no such
     *         table was found or the container is not started.
     *
     * @throws ContainerNotStartedException
     */
    public RuntimeTable getExternalTable(Path path) throws ContainerNotStartedException {
        // Returns null both when the container is not started and when no module contains the
        // path; otherwise the table named by the path's last component is looked up with the
        // nested strategy.
        try {
            final Module m = getModule().getContainingModule(path);
            if (m == null) {
                return null;
            }
            try {
                return m.getTable(path.getLastComponent(), CaptureTransformStrategy.NEST);
            } catch (SemanticValidationException e) {
                // A SemanticValidationException is turned into an unchecked exception instead of
                // being declared by this method.
                throw new RuntimeException("Shouldn't have gotten any semanntic exception since strategy was NEST", e);
            }
        } catch (ContainerNotStartedException e) {
            return null;
        }
    }


    public TimeServiceInternal getTimeService() {
        // The time service is resolved through the manager on each call rather than stored here.
        return getContainerManager().getTimeServiceForContainer(this);
    }

    /**
     * Moves the module's acceleration notifications from the old service to the new one; with no
     * module this is a no-op, and InstantiateMod registers the current service when it creates the
     * module.
     */
    void notifyTimeServiceChange(TimeServiceInternal curTimeService, TimeServiceInternal newTimeService) {
        if (module != null) {
            if (curTimeService != null) {
                curTimeService.unregisterAccelerationNotifications(module);
            }
            if (newTimeService != null) {
                newTimeService.registerAccelerationNotifications(module);
            }
        }
    }

    /**
     * Per-container resolver for StreamBase operator resources.
     */
    private final OperatorResourceResolver opResolver;

    public OperatorResourceResolver getOperatorResourceResolver() {
        // Either the environment's resolver or a combined resolver, as chosen in the main
        // constructor.
        return opResolver;
    }

    // ----------------------------------------------------------------------------------------
    // Section containing a cache of RuntimeExpr variants, keyed by "fromKey_toKey".
    // ----------------------------------------------------------------------------------------
    private final Map<String, RuntimeExpr.RuntimeExprBase> variantsMap =
        new ConcurrentHashMap<String, RuntimeExpr.RuntimeExprBase>();

    /**
     * Returns the cached variant for the given keys, or null if none is cached.
     */
    public final RuntimeExpr.RuntimeExprBase getVariant(Schema from, Schema to, String fromKey, String toKey) {

        // The key is fromKey + "_" + toKey. On a miss with equal keys, EXACT_MATCH is cached and
        // returned: for fromKey "A" and toKey "A" both puts write key "A_A". With different keys a
        // miss returns null, and cacheVariant is used to store a result.
        final String key = fromKey + "_" + toKey;
        RuntimeExpr.RuntimeExprBase ret = variantsMap.get(key);
        if (ret == null && fromKey.equals(toKey)) {
            //If both are the same there should be an exact match
            variantsMap.put(key, (ret = RuntimeExpr.RuntimeExprBase.EXACT_MATCH));
            variantsMap.put(toKey + "_" + fromKey, ret);
        }
        return ret;
    }

    /**
     * Cache a variant for future retrieval
     */
    public final void cacheVariant(String fromKey, String toKey, RuntimeExpr.RuntimeExprBase variant) {
        // Overwrites any variant already cached under the same key.
        variantsMap.put(fromKey + "_" + toKey, variant);
    }

    public String getMappersCache() {
        // Concatenates each cached transformer's text, followed by a blank line.
        StringBuilder bd = new StringBuilder();
        for (Map.Entry<String, FieldTransformer> entry : transformers.entrySet()) {
            bd.append(entry.getValue().toString()).append("\n\n");
        }
        return bd.toString();
    }

    // ----------------------------------------------------------------------------------------
    // Section containing a cache of Data Value Mappers containing field-to-positon binding
    // to speed up execution. Each "TO" schema can be keyed with a combination of fields and the
    // FROM schema, For example for Tuple binding t2 = t1.a, t1.b, t1.c would have and entirely
    // different mapper from t3 = t1.b, t1.a, t1.c
    // ----------------------------------------------------------------------------------------
    private final Map<String, FieldTransformer> transformers = new HashMap<String, FieldTransformer>();

    /**
     * Subset-superset mapping to handle implicit binding/coercion
     */
    public static final Set<SchemaUtil.CoercionOptions> SUPER_OPTION = EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET);

    /**
     * Synchronized access to prevent duplicate value mappers from being created
     */
    public synchronized FieldTransformer getCachedFieldTransformer(Set<String> requiredFields, Schema from, Schema to) {
        // The key joins both schemas' hash strings with the field set's toString; for hashes "h1"
        // and "h2" and fields [a, b] it is "h1_h2_[a, b]". The method is synchronized, so the
        // lookup and the creation happen together for all callers of this method.
        String combinedHash = from.getHashString() + "_" + to.getHashString() + "_" + requiredFields;
        FieldTransformer ret = transformers.get(combinedHash);
        if (ret == null) {
            ret = DataClassFactories.getFieldTransformer(from, to, requiredFields);
            transformers.put(combinedHash, ret);
        }
        return ret;
    }
    // ----------------------------------------------------------------------------------------
    // Section dealing with per-container instances of expression-evaluation caches. One cache instance
    // is created lazily per expression-data type, i.e. Int, Double, String, Tuple, Boolean, List, etc.
    // ----------------------------------------------------------------------------------------
    private RuntimeExpr.Cache intCache;

    private RuntimeExpr.Cache longCache;

    private RuntimeExpr.Cache doubleCache;

    private RuntimeExpr.Cache stringCache;

    private RuntimeExpr.Cache tupleCache;

    private RuntimeExpr.Cache booleanCache;

    private RuntimeExpr.Cache listCache;

    private RuntimeExpr.Cache tsCache;
    private RuntimeExpr.Cache functionCache;

    private RuntimeExpr.Cache blobCache;

    /**
     * Clears the evaluation caches that are present.
     */
    public String clearCacheContent() {
        // Caches that were never created are null and are skipped by doClear; the method returns
        // the constant "DONE" as a status string.
        doClear(intCache);
        doClear(doubleCache);
        doClear(stringCache);
        doClear(tupleCache);
        doClear(booleanCache);
        doClear(listCache);
        doClear(blobCache);
        doClear(functionCache);
        return "DONE";
    }

    /**
     * Actual clear operation
     */
    private void doClear(RuntimeExpr.Cache cache) {
        // Null means the cache was never created, so there is nothing to clear.
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * For semi debug purposes.
     * Will write a Container instances dump of all cached values.
     */
    public String getAllEvalCachesContent() {
        // Writes one section per cache in a fixed order; a cache that was never created shows as
        // <EMPTY>.
        StringBuilder ret = new StringBuilder();

        writeContent(ret, "INT", intCache);
        writeContent(ret, "DOUBLE", doubleCache);
        writeContent(ret, "LONG", longCache);
        writeContent(ret, "STRING", stringCache);
        writeContent(ret, "TUPLE", tupleCache);
        writeContent(ret, "BOOLEAN", booleanCache);
        writeContent(ret, "LIST", listCache);
        writeContent(ret, "TIMESTAMP", tsCache);
        writeContent(ret, "BLOB", blobCache);
        writeContent(ret, "FUNCTION", functionCache);
        return ret.toString();
    }

    /**
     * Writes out a single cache at a time
     * @param buffer where to write
     * @param cacheName the name of the cache to output
     * @param cache actual cache instance, it will be queried for content (toString())
     */
    private static void writeContent(StringBuilder buffer, final String cacheName, RuntimeExpr.Cache cache) {
        // A cache of size 3 and capacity 100 is written as "Cache for INT - (size/capacity): 3/100
        // : ", a newline, the cache's text and a blank line.
        buffer.append("Cache for ").append(cacheName);

        if (cache == null) {
            buffer.append(": <EMPTY>\n\n");
        } else {
            buffer.append(" - (size/capacity): ").append(cache.getSize()).append('/').append(cache.getCapacity())
            .append(" : \n").append(cache)
            .append("\n\n");
        }
    }

    /***********************************************************************
     * Cache All Getters
     */

    public synchronized RuntimeExpr.Cache getIntEvalCache() {
        // Creates the cache on first call under this instance's monitor, so concurrent first
        // callers share one instance. Its module and name come from that moment: "int" when no
        // module exists, otherwise the module's container string plus "_int"; both are kept after
        // the module changes.
        if (intCache == null) {
            intCache = new RuntimeExpr.Cache(module, module == null ? "int" : module.getContainerString() + "_int");
        }
        return intCache;
    }

    public synchronized RuntimeExpr.Cache getDoubleEvalCache() {
        // Same lazy creation as the int cache, named with the "double" suffix.
        if (doubleCache == null) {
            doubleCache = new RuntimeExpr.Cache(module, module == null ? "double" : module.getContainerString() + "_double");
        }
        return doubleCache;
    }

    public synchronized RuntimeExpr.Cache getLongEvalCache() {
        // Same lazy creation as the int cache, named with the "long" suffix.
        if (longCache == null) {
            longCache = new RuntimeExpr.Cache(module, module == null ? "long" : module.getContainerString() + "_long");
        }
        return longCache;
    }

    public synchronized RuntimeExpr.Cache getStringEvalCache() {
        // Same lazy creation as the int cache, named with the "string" suffix.
        if (stringCache == null) {
            stringCache = new RuntimeExpr.Cache(module, module == null ? "string" : module.getContainerString() + "_string");
        }
        return stringCache;
    }

    public synchronized RuntimeExpr.Cache getTupleEvalCache() {
        // Same lazy creation as the int cache, named with the "tuple" suffix.
        if (tupleCache == null) {
            tupleCache = new RuntimeExpr.Cache(module, module == null ? "tuple" : module.getContainerString() + "_tuple");
        }
        return tupleCache;
    }

    public synchronized RuntimeExpr.Cache getListEvalCache() {
        // Same lazy creation as the int cache, named with the "list" suffix.
        if (listCache == null) {
            listCache = new RuntimeExpr.Cache(module, module == null ? "list" : module.getContainerString() + "_list");
        }
        return listCache;
    }

    public synchronized RuntimeExpr.Cache getBooleanEvalCache() {
        // Same lazy creation as the int cache, named with the "boolean" suffix.
        if (booleanCache == null) {
            booleanCache = new RuntimeExpr.Cache(module, module == null ? "boolean" : module.getContainerString() + "_boolean");
        }
        return booleanCache;
    }

    public synchronized RuntimeExpr.Cache getTimestampEvalCache() {
        // Same lazy creation as the int cache, but the name suffix is "ts", so a started
        // container's cache is named with "_ts".
        if (tsCache == null) {
            tsCache = new RuntimeExpr.Cache(module, module == null ? "ts" : module.getContainerString() + "_ts");
        }
        return tsCache;
    }

    public synchronized RuntimeExpr.Cache getFunctionEvalCache() {
        // Same lazy creation as the int cache, named with the "function" suffix.
        if (functionCache == null) {
            functionCache = new RuntimeExpr.Cache(module, module == null ? "function" : module.getContainerString() + "_function");
        }
        return functionCache;
    }

    public synchronized RuntimeExpr.Cache getBlobEvalCache() {
        // Same lazy creation as the int cache, named with the "blob" suffix.
        if (blobCache == null) {
            blobCache = new RuntimeExpr.Cache(module, module == null ? "blob" : module.getContainerString() + "_blob");
        }
        return blobCache;
    }
}
