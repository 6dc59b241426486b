package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGCompiler;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.Endpoint.LocalEndpoint;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DelegateClassLoader;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Module.StreamConnections;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ProfileThread;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.SBARGenerator.SBAR;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.WallClockTimeService;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.LockingList;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.iterators.ReverseListIterator;

public class ContainerManager implements ContainerResolver {

	private static final long serialVersionUID = -934692482927675610L;
	private static final String JAR_FILE_TEMPLATE = "{0}_{1}_{2}.jar";
	/**
	 * Static, so numbering continues across all ContainerManager instances in the process.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0);
	private ContainerMapManager containers = new ContainerMapManager();
	
	// This set holds container names.  It gets read and written
	// concurrently during individual container add, so it needs to
	// be threadsafe
	private final Set<String> containersInAdd = Collections.synchronizedSet(new HashSet<String>());
	
	// once the system container is set, it's assumed to be unchangeable
	private Container systemContainer = null;
	
	/**
	 * Volatile because drainContainers reads it without holding the map lock.
	 */
	private volatile boolean shutdown = false;
	private final RuntimeEnv env;
	private File parentDirectory;
	private File jarsDir;
	private File cacheDir;
	private ProfileThread profileThread;
	private TimeServiceInternal timeService;
	// Container connections keyed by destination container name
	private final Map<String, List<ContainerConnection>> containerConnectionsByDest =
			Collections.synchronizedMap(new LinkedHashMap<String, List<ContainerConnection>>());
	// Container connections keyed by source container name
	private final Map<String, List<ContainerConnection>> containerConnectionsBySrc =
			Collections.synchronizedMap(new LinkedHashMap<String,List<ContainerConnection>>());

	public interface ConnectionPredicate {
		/**
		 * Evaluates the predicate against the given data.
		 * @param data The data to be operated on by the predicate.
		 * @return true if the predicate is satisfied.
		 * @throws EvalException
		 */
		boolean evaluate(DataClassBase data) throws EvalException;
	}
	
    public interface Task {
        public void run(String containerName)
        throws ContainerException;
    }

	/**
	 * The temp directories are created before the environment is stored. Stats are configured
	 * before the profile thread is considered. The system container is added last, after
	 * everything it may need is in place.
	 */
	public ContainerManager(RuntimeEnv env, SBAR systemSBAR) throws StreamBaseException {
		setupTempDirectories();
		this.env = env;

		setupEnv();
		
		this.timeService = getDefaultTimeService();

		// profileThread is not needed if stats are not enabled.
		if (env.statsEnabled()) {
			profileThread = new ProfileThread(env);
			profileThread.start();
		}

		addSystemContainer(systemSBAR);
	}

	private void setupTempDirectories() throws StreamBaseException {
		parentDirectory = CGUtil.createTempDirectory();
		File tmpDir = getCMTmpDir();
		jarsDir = new File(tmpDir, "sbars");
		Util.mkdirs(jarsDir);

		cacheDir = new File(tmpDir, "cache");
		Util.mkdirs(cacheDir);
		assert cacheDir.isDirectory() : Msg.format("CacheDir is not a directory: {0}", cacheDir);
	}

	/**
	 * A prebuilt system app is tried only when no SBAR was passed in, the property allows it and
	 * the environment supports it. In every other case the passed SBAR is used or a new one is
	 * generated.
	 */
	private void addSystemContainer(SBAR systemSBAR) throws StreamBaseException {
		SBAR sbar;

		File systemAppJarFile;
		if (systemSBAR == null && 
				CompilerProperties.getInstance().SBD.USE_PREBUILT_SYSTEM_APP_FILE &&
				SystemApp.canUsePrebuiltSystemAppFile(env)) {
			systemAppJarFile = getPrebuiltSystemAppFromFile();
			if (systemAppJarFile != null) {
				Msg.debug("Using pre-built System app file");
				sbar = new FileSBAR(systemAppJarFile, JarClassLoader.IsTemp.TEMPORARY);
			} else {
				sbar = systemSBAR != null ? systemSBAR : createSystemSBAR(env);
			}
		} else {
			sbar = systemSBAR != null ? systemSBAR : createSystemSBAR(env);
		}

        ContainerDescriptor app = new SBARContainerDescriptor(
                "system", sbar, Location.NOWHERE, "<system application>");
        app.setDatadir(env.getCmdlineDataDir());
        addContainer(app, null, null, ProgressMonitorWithWarnings.nullMonitor());
	}

	public static SBAR createSystemSBAR(RuntimeEnv env) throws StreamBaseException {
		SBARGenerator sbarGenerator = new SBARGenerator(env, new EmptyModuleResolver(), new Params(),
                new Params(), 1);
        Msg.debug("Generating System app");
        String systemAppText = "<modify><add/></modify>";
        return sbarGenerator.create( "system", new RunnableText(systemAppText, "system"), null,
                14, null,
                ProgressMonitorWithWarnings.nullMonitor());
	}

	/**
	 * Copies the bundled system SBAR to a temp file and checks that its compilation info can be
	 * read. It returns null if the resource is missing or the file cannot be used. Only an I/O
	 * failure while copying is thrown.
	 */
	private File getPrebuiltSystemAppFromFile() throws ContainerException {
		final String systemJarName = "sbar/system.sbar";
		InputStream in = null;
		File tmpOutputFile = null;
		try {
			in = getClass().getClassLoader().getResourceAsStream(systemJarName);
			if (in == null) {
				Msg.debug("Unable to locate pre-built {0} in jar files", systemJarName);
				return null;
			}
			tmpOutputFile = new File(CGUtil.createTempDirectory(), "system.sbar");
			Util.drainStream(in, tmpOutputFile);
			try {
				Container.readCompilationInfo(tmpOutputFile);
				return tmpOutputFile;
			} catch (ContainerException e) {
				// Corrupted file or incompatible version.
				Msg.debug(e);
				Msg.warn("Unable to use pre-built system app: {0}", e);
				return null;
			}
		} catch (IOException e) {
			throw new ContainerException(Msg.format("Exception while trying to read system app {0} from system jar",
					systemJarName), e);
		} finally {
			Util.close(in);
		}
	}

    public Container addContainer(
            ContainerDescriptor app, ModuleResolver modResolver, OperatorResourceResolver opResolver,
            ProgressMonitorWithWarnings monitor)
                    throws TypecheckException, AppGenerationException,
                    CompilationException, StreamBaseException {
        Container container;
        if (CompilerProperties.getInstance().SYSTEM.PARALLEL_CONTAINER_STARTUP) {
            String containerName = app.getContainerName();
            // In parallel-startup mode there is no map lock. The container name is reserved in
            // containersInAdd instead, so two concurrent adds of the same name fail fast rather
            // than both compiling. The finally releases the reservation whether the add succeeds
            // or throws.
            if (!containersInAdd.add(containerName)) {
                throw new ContainerExistsException(
                        Msg.format("Container: {0} already being added", containerName));
            }
            try {
                return addContainerImpl(app, modResolver, opResolver, monitor);
            } finally {
                containersInAdd.remove(containerName);
            }
        }
        // Without parallel startup, every add runs under the map lock, so adds are fully
        // serialized.
        synchronized (containers) {
            container = addContainerImpl(app, modResolver, opResolver, monitor);
        }
        return container;
    }

    private Container addContainerImpl(
            ContainerDescriptor app, ModuleResolver modResolver, OperatorResourceResolver opResolver,
            ProgressMonitorWithWarnings monitor)
                    throws TypecheckException, AppGenerationException,
                    CompilationException, StreamBaseException {
        // Duplicate names are rejected before the possibly expensive createContainer call. The
        // exception carries the descriptor's location for error reporting.
        if (containers.get().containsKey(app.getContainerName())) {
            ContainerException e = new ContainerExistsException(
                    Msg.format("Container: {0} already exists", app.getContainerName()));
            e.setLocation(app.getLocation());
            throw e;
        }
        Container container = app.createContainer(this, modResolver, opResolver, monitor);
        // Don't init or start a container once the manager is shut down.
        if (shutdown) {
            return null;
        }

        try {
            // The system container may be set only once. A second system container fails here and
            // goes through the same cleanup as an init failure.
            if (container.isSystemContainer()) {
                Msg.debug("adding system container: {0}", container.getModuleClass().getName());
                if (systemContainer != null)
                    throw new ContainerExistsException(
                            Msg.format("System container already defined: {0}", systemContainer.getName()));
                systemContainer = container;
            }

            container.init();

            app.checkContainerParams(container);

            createInitialContainerConnections(container);

            return container;
        } catch (StreamBaseException e) {
            container.stop();
            removeContainerSetup(container.getName());
            throw e;
        }
    }

	/**
	 * Registers a container in the map and rebuilds the profile stats array to include it.
	 */
	final void addContainerSetup(Container container) {
		containers.addContainerToMap(container);
		setupProfileInfo();
	}

	/**
	 * Rebuilds the whole profile stats array from every container that has stats enabled.
	 * Containers that are not started are skipped. Does nothing when stats are disabled.
	 */
	private void setupProfileInfo() {
	if (profileThread != null) {
	    List<MainModule.ContainerProfileStats> pis = new ArrayList<MainModule.ContainerProfileStats>();
	    for (Container c : containers.get().values()) {
		try {
		    MainModule m = c.getModule();
		    if (m.isStatsEnabled()) {
			assert m.getProfileInfo() != null :
			Msg.format("Container {0}, ProfileInfo is null", c.getName());
			pis.add(m.getProfileInfo());
		    }
		} catch (ContainerNotStartedException e) {
		    Msg.debug(e);
		}
	    }
	    profileThread.setProfileInfo(
	                    pis.toArray(new MainModule.ContainerProfileStats[pis.size()]));
	}
    }
	
    /**
     * Besides dropping the container, clears the system container's cached stat tuples, if it is
     * initialized. A missing or unstarted system container is only logged.
     */
    public final void removeContainerSetup(String name) {
        containers.removeContainerFromMap(name);

        setupProfileInfo();

        try {
            Container systemContainer = getSystemContainer();
            if (systemContainer.isInitialized())
                ((SystemModule) systemContainer.getModule()).getStatTupleCache().clear();
        } catch (ContainerNotStartedException e) {
            Msg.debug2(e);
        } catch (NonExistentContainerException e) {
            Msg.debug2(e);
        }
    }

    @Override
    public Container getSystemContainer() throws NonExistentContainerException {
        if (systemContainer == null)
            throw new NonExistentContainerException("No System container defined");
        return systemContainer;
    }

    public App typecheck(String sbapp, String filename, int typecheckOptions,
                         ProgressMonitorWithWarnings compilerMonitor) throws StreamBaseException {

	File f = new File(filename);
	String fileDir = f.getAbsoluteFile().getParentFile().getAbsolutePath();
	ConfFileResolver confFileResolver = new ConfFileResolver(env.getConfFile(), Arrays.asList(fileDir), null);
	ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
	MultipleModuleResolver resolver = new MultipleModuleResolver(confFileResolver, resourcePathResolver);

	return new SBARGenerator(env, resolver, new Params(), new Params(), 1).typecheck(sbapp, filename, typecheckOptions, compilerMonitor);

    }
	
    public void removeContainer(String name, Task removeTask)
                                throws StreamBaseException {
        removeContainer(name, removeTask, false, true);
    }
	
    /**
     * Local connections are torn down before remote ones, in two passes. The lists are rebuilt for
     * the second pass because removeContainerConnection changes them during the first. The set
     * drops a connection that appears both downstream and upstream, so it is not removed twice.
     */
    void tearDownContainerConnections(Container c) throws ContainerException {
        // tear down the local connections first, then remote ones,
        // downstream and then upstream from the container
        Set<ContainerConnection> connections = new LinkedHashSet<ContainerConnection>();
        connections.addAll(getDownstreamConnections(c));
        connections.addAll(getUpstreamConnections(c));
        for (ContainerConnection sc : connections) {
            if (sc.isLocal())
                this.removeContainerConnection(sc);
        }
        connections.clear();
        connections.addAll(getDownstreamConnections(c));
        connections.addAll(getUpstreamConnections(c));
        for (ContainerConnection sc : connections) {
            if (!sc.isLocal())
                this.removeContainerConnection(sc);
        }
    }

    /**
     * Order matters here. The container is stopped first, then its connections are torn down and
     * its map entries dropped. close() and the remove task run in nested finally blocks, so they
     * happen even when stop or teardown throws.
     */
    private void removeContainer(String name, Task removeTask, boolean allowSystemRemoval, boolean removeJarFromClassLoader)
        throws StreamBaseException {
        synchronized (containers) {
        Container c = containers.get().get(name);
        if (c == null)
            throw new NonExistentContainerException(
                                         Msg.format("Container: {0} does not exist",name));
            // The system container can be removed only from shutdown, which passes
            // allowSystemRemoval as true.
            if (!allowSystemRemoval && SystemModule.class.isAssignableFrom(c.getModuleClass()))
      	    throw new ContainerException(
      		          Msg.format("Cannot remove system container named: {0}", c.getName()));
            try {
                c.stop();
            } finally {
            try {
                tearDownContainerConnections(c);
                // Removes this container's keys from both connection maps after its connections
                // are gone. Otherwise getConnectionsBy would have left empty lists behind.
                containerConnectionsBySrc.remove(c.getName());
                containerConnectionsByDest.remove(c.getName());
                removeContainerSetup(name);
            } finally {
                c.close();
                if (removeTask != null) {
                    removeTask.run(name);
                }
            }
        }
    }
    }

    @Override
    public Container getContainer(String name) throws NonExistentContainerException {
        Container c = containers.get().get(name);
        if (c == null)
            throw new NonExistentContainerException(
                                         Msg.format("Container {0} does not exist", name));
        return c;
    }
	
    // The object guarding the container map.
    public Object getLock() {
        return containers;
    }

    public boolean containerExists(String name) {
        return containers.get().containsKey(name);
    }
   
    /**
     * This function stops all containers then removes them from the manager.
     */
    public void clear() throws StreamBaseException {
        synchronized (containers) {
            try {
                stopContainers();
            } finally {
                containers.clear();
            }    
        }
    }
    
    @Override
    public Collection<Container> containers() {
        return containers.get().values();
    }
    
    public Set<String> containerNames() {
        return containers.get().keySet();
    }

    @Override
    public int getContainerCount() {
        return containers.get().size();
    }
    
    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Starts the containers contained within this ContainerManager, skipping child containers and
     * containers that are to be suspended on startup.
     * @param containersSuspendedOnStartup value of containers-suspend-on-startup, including containers that are to be suspended on startup.
     * @throws StreamBaseException if a container was not able to start; all containers are stopped before it is thrown.
     */
    public void startContainers(Set<String> containersSuspendedOnStartup) throws StreamBaseException {
    	if (containersSuspendedOnStartup == null) {
    		containersSuspendedOnStartup = Collections.emptySet();
    	}
        synchronized (containers) {
            if (shutdown) {
                return;
            }
            for (Iterator<?> i = containers.get().values().iterator(); i.hasNext();) {
                Container c = (Container) i.next();
                // Child containers are skipped here, as are containers named in the
                // suspend-on-startup set.
                if (c.isChildContainer()) {
                	continue;
                }
            	if (containersSuspendedOnStartup.contains(c.getName())) {
            		//do not start suspended containers.
            		continue;
            	}
                Msg.debug("starting container {0}", c.getName());
                // The first container that fails to start causes every container to be stopped,
                // and then the start exception is rethrown. A stop error is only logged so it does
                // not replace the start error.
                try {
                    c.start();
                } catch (StreamBaseException e) {
                    try {
                        stopContainers();
                    } catch (StreamBaseException ie) {
                        Msg.error(ie);
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * initialize all our containers
     * @throws StreamBaseException
     */
    public void initContainers() throws StreamBaseException {
        synchronized (containers) {
            if (shutdown) {
                return;
            }
            for (Iterator<?> i = containers.get().values().iterator(); i.hasNext();) {
                Container c = (Container) i.next();
                c.init();
            }
        }
    }
    
    public RuntimeEnv getEnv() {
        return env;
    }
    
    /**
     * The compiler property sets the default for stats. The sbmonitor "enabled" and "period-ms"
     * settings in the conf file override it. The period defaults to 1000 ms, and zero or a
     * negative value is rejected.
     */
    public void setupEnv() throws StreamBaseException {
        assert env != null;
        
        boolean statsEnabled = CompilerProperties.getInstance().APPGEN.STATS_ENABLED;
        
        // set the statistic update interval
        int snapshotInterval = 1000; 
        if (env.getConfFile() != null) {
            // process enabling statistics.
            statsEnabled = env.getConfFile().getBooleanParameter(
                                       statsEnabled,
                                       "sbmonitor", "enabled");
            Msg.debug("Stats Enabled: {0}", statsEnabled);
            snapshotInterval = env.getConfFile().getIntParameter(
                                       1000,
                                       "sbmonitor", "period-ms");
            if (snapshotInterval <= 0) {
                throw new StreamBaseException("Statistics period must be positive");
            }
        }
        env.enableStats(statsEnabled, snapshotInterval);
        
		// Set the environment on all of the modules.
		synchronized (containers) {
			if (shutdown) {
				return;
			}
			for (Container c : containers.get().values()) {
				try {
					c.getModule().setEnv(env);
				} catch (ContainerNotStartedException e) {
					// container not started, ignore
				}
			}	
		}
    }

    /**
     * Shuts down operators in containers.
     * @param operatorPaths the operators to be shut down.
     * @param diagnostics receives diagnostic messages.
     * @param skipInvalidOperator if invalid operator names should be skipped.
     * @return Collection of operator status strings.
     */	
	public List<String> shutdownOperators(String[] operatorPaths, 
			          List<String> diagnostics, 
			          boolean skipInvalidOperator) {
		List<String> statusList = new ArrayList<String>();
		
        synchronized (containers) {
            if (shutdown) {
                return statusList;
            }
        	for (int i = 0; i < operatorPaths.length; i++) {
        		Path operatorPath = new Path(operatorPaths[i]);
        		Module module = null;
        		try {
        			module = getContainingModule(operatorPath);
        			String operatorName = operatorPath.getLastComponent();
        			Optional<String> status;
        			// Only statuses other than "state change success" are returned. An empty
        			// result means the operator was not found and is reported in diagnostics.
        			// Errors for one path are recorded and the remaining paths are still
        			// processed.
        			if ((status = module.shutdownOperator(operatorName,
        					skipInvalidOperator)).isPresent())
        				if (!status.get().equals("state change success"))
        					statusList.add(status.get());
        				else
        					;
        			else {
        				String diagnostic = Msg.format("Operator {0} was not found", operatorPath.toString());
        				Msg.error(diagnostic);
        				diagnostics.add(diagnostic);
        			}     
        		} catch (StreamBaseException sbe) {
        			diagnostics.add(Msg.format("Operator {0} was not shut down: " 
        					+ sbe.getMessage(), operatorPath.toString()));
        		}
        	}
        }
        
        return statusList;
	}

    /**
     * Restarts operators in containers.
     * @param operatorPaths the operators to be restarted.
     * @param diagnostics receives diagnostic messages.
     * @param skipInvalidOperator if invalid operator names should be skipped.
     * @return Collection of operator status strings.
     */ 
	public List<String> restartOperators(String[] operatorPaths, 
			           List<String> diagnostics,
        			   boolean skipInvalidOperator)
        			   throws StreamBaseException {
		List<String> statusList = new ArrayList<String>();
		
        synchronized (containers) {
            if (shutdown) {
                return statusList;
            }
        	for (int i = 0; i < operatorPaths.length; i++) {
        		Path operatorPath = new Path(operatorPaths[i]);
        		Module module = null;
        		try {
        			module = getContainingModule(operatorPath);
        			String operatorName = operatorPath.getLastComponent();
        			// Restart is refused, with a diagnostic, unless the container's main module is
        			// started.
        			if (!module.getMainModule().isStarted()) {
        				String diagnostic = MessageFormat.format(
        					    "Cannot restart operator {0}, container {1} is in state {2}, not currently running.",
        					    operatorPath, module.getMainModule().getContainer().getName(), 
        					    module.getMainModule().getState().toString());
    					Msg.warn(diagnostic);
    					diagnostics.add(diagnostic);
        			} else {
        				Optional<String> stat = module.restartOperator(operatorName,
                                    skipInvalidOperator);
        				stat.filter(status -> !status.equals("state change success")).ifPresent(statusList::add);
        			}  
        		} catch (StreamBaseException sbe) {
        			diagnostics.add(MessageFormat.format("Operator {0} was not restarted: " 
        					+ sbe.getMessage(), operatorPath.toString()));
        		}
        	}
        }
        
        return statusList;
	}

    /**
     * Suspends operators in containers.
     * @param operatorPaths the operators to be suspended; a path that is a container's name suspends the container.
     * @param diagnostics receives diagnostic messages.
     * @param skipInvalidOperator if invalid operator names should be skipped.
     * @return Collection of operator status strings.
     */ 
	public List<String> suspendOperators(String[] operatorPaths,
			           List<String> diagnostics,
        			   boolean skipInvalidOperator) {
		List<String> statusList = new ArrayList<String>();
		
        synchronized (containers) {
            if (shutdown) {
                return statusList;
            }
        	for (int i = 0; i < operatorPaths.length; i++) {
        		Path operatorPath = new Path(operatorPaths[i]);
        		Module module = null;
        		try {
        			if (operatorPath.getNumComponents() == 1) {
        				// a container's name: the container is suspended
        				getContainer(operatorPaths[i]).suspend();
        				continue;
        			}
        			module = getContainingModule(operatorPath);
        			String operatorName = operatorPath.getLastComponent();
        			// Suspend is accepted when the main module is either started or already
        			// suspended.
        			if (!module.getMainModule().isStarted() && 
                        !module.getMainModule().isSuspended()) {
        				String diagnostic = MessageFormat.format(
        					    "Cannot suspend operator {0}, container {1} is in state {2}, not currently running or suspended.",
        					    operatorPath, module.getMainModule().getContainer().getName(), 
        					    module.getMainModule().getState().toString());
    					Msg.warn(diagnostic);
    					diagnostics.add(diagnostic);
        			} else {
        				Optional<String> status;
        				if ((status = module.suspendOperator(operatorName,
        					skipInvalidOperator)).isPresent())
        					if (!status.get().equals("state change success"))
        						statusList.add(status.get());
        					else
        						;
        				else {
        					String diagnostic = Msg.format("Operator {0} was not found", operatorPath.toString());
        				Msg.warn(diagnostic);
        					diagnostics.add(diagnostic);
        				}
                    }
        		} catch (StreamBaseException sbe) {
        			diagnostics.add(MessageFormat.format("Operator {0} was not suspended: " 
        					+ sbe.getMessage(), operatorPath.toString()));
        		}
        	}
        }
        
        return statusList;
	}

    /**
     * Resumes operators in containers.
     * @param operatorPaths the operators to be resumed; a path that is a container's name resumes the container.
     * @param diagnostics receives diagnostic messages.
     * @param skipInvalidOperator if invalid operator names should be skipped.
     * @return Collection of operator status strings.
     */ 
	public List<String> resumeOperators(String[] operatorPaths, 
			           List<String> diagnostics,
        			   boolean skipInvalidOperator) {
		List<String> statusList = new ArrayList<String>();
		
        synchronized (containers) {
            if (shutdown) {
                return statusList;
            }
        	for (int i = 0; i < operatorPaths.length; i++) {
        		Path operatorPath = new Path(operatorPaths[i]);
        		Module module = null;
        		try {
        			if (operatorPath.getNumComponents() == 1) {
        				// a container's name: the container is resumed, or started if it never was
        				getContainer(operatorPaths[i]).resume();
        				continue;
        			}
        			module = getContainingModule(operatorPath);
        			String operatorName = operatorPath.getLastComponent();
        			// Resume is checked against isStarted only.
        			if (!module.getMainModule().isStarted()) {
        				String diagnostic = MessageFormat.format(
        					    "Cannot resume operator {0}, container {1} is in state {2}, not currently running.",
        					    operatorPath, module.getMainModule().getContainer().getName(), 
        					    module.getMainModule().getState().toString());
    					Msg.warn(diagnostic);
    					diagnostics.add(diagnostic);
        			} else {
        				Optional<String> status;
        				if ((status = module.resumeOperator(operatorName,
        					skipInvalidOperator)).isPresent())
        					if (!status.get().equals("state change success"))
        						statusList.add(status.get());
        					else
        						;
        				else {
        					String diagnostic = MessageFormat.format("Operator {0} was not found", operatorPath.toString());
        				Msg.warn(diagnostic);
        					diagnostics.add(diagnostic);
        				}
                    }
        		} catch (StreamBaseException sbe) {
        			diagnostics.add(MessageFormat.format("Operator {0} was not resumed: " 
        					+ sbe.getMessage(), operatorPath.toString()));
        		}
        	}
        }
        
        return statusList;
	}

	/**
	 * Gets the module that contains the specified entity.  Where module can be an embedded module.
	 * @param entityPath the path to the entity.
	 * @return Module the containing module or embedded module if it exists. 
	 * @throws StreamBaseException if the entity cannot be found within containers.
	 */
	public Module getContainingModule (Path entityPath) throws StreamBaseException {
		// The path needs at least a container name and an entity name. For example, "app.op" gives
		// container "app" and entity "op".
		if (entityPath.getNumComponents() < 2) {
			String diagnostic = MessageFormat.format("{0} is malformed, must include at least containerName.name", entityPath.toString());
			Msg.error(diagnostic);
			throw new StreamBaseException(diagnostic);
		}
		
		String containerName = entityPath.getFirstComponent();
		
		Container container = containers.get().get(containerName);
		if (container == null) {
			String diagnostic = MessageFormat.format("{0} was not found, container {1} does not exist", entityPath.toString(), containerName);
			Msg.error(diagnostic);
			throw new StreamBaseException(diagnostic);
		}
		
		Module module = container.getModule();
		if (module == null) {
			String diagnostic = MessageFormat.format("{0} was not found, main module was not found", entityPath.toString());
			Msg.error(diagnostic);
			throw new StreamBaseException(diagnostic);
		}
		
		module = module.getContainingModule(entityPath);
		
		if (module == null) {
			String diagnostic = MessageFormat.format("{0} was not found, module does not exist", entityPath);
			throw new StreamBaseException(diagnostic);
		}
		
		return module;
	}

	/**
	 * Gets the module at the specified path.
	 * @param entityPath the path to the module.
	 * @return Module the module or submodule if it exists. 
	 * @throws StreamBaseException if the entity cannot be found within containers.
	 */
	public Module getModule (Path entityPath) throws StreamBaseException {
		// A single component is enough here, because the path may name a container's main module.
		if (entityPath.getNumComponents() < 1) {
			String diagnostic = MessageFormat.format("{0} is malformed, must include at least containerName", entityPath);
			throw new StreamBaseException(diagnostic);
		}
		
		String containerName = entityPath.getFirstComponent();
		
		Container container = containers.get().get(containerName);
		if (container == null) {
			String diagnostic = MessageFormat.format("{0} was not found, container {1} does not exist", entityPath, containerName);
			throw new StreamBaseException(diagnostic);
		}
		
		Module module = container.getModule();
		if (module == null) {
			String diagnostic = MessageFormat.format("{0} was not found, main module was not found", entityPath);
			throw new StreamBaseException(diagnostic);
		}
		
		module = module.getModule(entityPath);
		
		if (module == null) {
			String diagnostic = MessageFormat.format("{0} was not found, module does not exist", entityPath);
			throw new StreamBaseException(diagnostic);
		}
		
		return module;
	}

	/**
	 * Retrieves tuning properties of an operator, located anywhere in our containers.
	 * @param operatorPathAsString A operator fullpath as a string.
	 * @param skipInvalidOperator if invalid operator names should be skipped.
	 * @return an array of String containing the tunable property names
	 * @throws StreamBaseException if the operator path is malformed or the operator cannot be found.
	 */
	public String[] getOperatorProperties(String operatorPathAsString, 
			                              boolean skipInvalidOperator) throws StreamBaseException {
		String[] operatorProperties;
        synchronized (containers) {
            if (shutdown) {
                throw new StreamBaseException("ContainerManager is shut down.");
            }
			Path operatorPath = new Path(operatorPathAsString);
			Module module = getContainingModule(operatorPath);
    		String operatorName = operatorPath.getLastComponent();
			operatorProperties = module.getOperatorProperties(operatorName, skipInvalidOperator);
        }
		return operatorProperties;
	}
	
	/**
	 * Get the current value of an operator property, located anywhere in our containers.
	 * @param operatorPathAsString A operator fullpath as a string.
	 * @param propertyName The name of the property to be read.
	 * @param skipInvalidOperator if invalid operator names should be skipped.
	 * @return the current value of the operator property.
	 * @throws StreamBaseException if the operator path is malformed or the operator/property cannot be found.
	 */
	public String getOperatorProperty(String operatorPathAsString, String propertyName, boolean skipInvalidOperator) throws StreamBaseException {
		String operatorProperty;
        synchronized (containers) {
            if (shutdown) {
                throw new StreamBaseException("ContainerManager is shut down.");
            }
			Path operatorPath = new Path(operatorPathAsString);
			Module module = getContainingModule(operatorPath);
    		String operatorName = operatorPath.getLastComponent();
			operatorProperty = module.getOperatorProperty(operatorName, propertyName, skipInvalidOperator);
        }
		return operatorProperty;
	}
	
	/**
	 * Sets the current value of an operator property, located anywhere in our containers.
	 * @param operatorPathAsString A operator fullpath as a string.
	 * @param propertyName The name of the property to be changed.
	 * @param value The new value for the specified property.
	 * @param skipInvalidOperator if invalid operator names should be skipped.
	 * @throws StreamBaseException if the operator path is malformed or the operator/property cannot be found.
	 */
	public void setOperatorProperty(String operatorPathAsString, String propertyName, String value, boolean skipInvalidOperator) throws StreamBaseException {
        synchronized (containers) {
            if (shutdown) {
                throw new StreamBaseException("ContainerManager is shut down.");
            }
			Path operatorPath = new Path(operatorPathAsString);

			Module module = getContainingModule(operatorPath);
    		String operatorName = operatorPath.getLastComponent();
			module.setOperatorProperty(operatorName, propertyName, value, skipInvalidOperator);
        }
	}

    /**
     * The container list is copied under the lock, but draining runs without it, so a long drain
     * does not block other operations on the map. The volatile shutdown flag is checked before
     * each container and ends the drain once it is set.
     */
    public void drainContainers() throws InterruptedException {
        Collection<Container> copiedContainers = null;
        synchronized (containers) {
          copiedContainers = new ArrayList<Container>(containers.get().values());
        }
        for (Container c : copiedContainers) {
          try {
             if (!shutdown) {
		 if (c.getModule().isStarted()) {
                   c.getModule().drain();
                 }
             } else {
               return;
             }
          } catch (ContainerNotStartedException e) {
            // ignore this container
          } catch (InterruptedException e) {
            try {
                stopContainers();
            } catch (StreamBaseException ie) {
                Msg.error(ie);
            }
            throw e;
          }
        }
    }

    /**
     * Stops all containers contained within this ContainerManager.
     * @throws StreamBaseException if a container was not able to stop; the last exception encountered is thrown
     * after all containers have been stopped.
     */
    public void stopContainers() throws StreamBaseException {
        stopContainers(true);
    }

    public void remoteNodeNotification(RemoteNodeState remoteNodeState, String remoteNodeName) {
        synchronized (containers) {
            List<Container> containerList = new ArrayList<Container>(containers.get().values());
            for (Container c : containerList) {
                c.remoteNodeNotification(remoteNodeState, remoteNodeName);
            }
        }
    }

    public void remoteQuorumLost(String availabilityZoneName, String reason) {
        synchronized (containers) {
            containers.get().forEach((containerName, container) -> container.remoteQuorumLost(availabilityZoneName, reason));
        }
    }

    public void partitionActive(String name) {
        synchronized (containers) {
            containers.get().forEach((containerName, container) -> container.partitionActive(name));
        }
    }

    public void partitionNotActive(String name) {
        synchronized (containers) {
            containers.get().forEach((containerName, container) -> container.partitionNotActive(name));
        }
    }

    /**
     * Stops all containers contained within this ContainerManager.
     * @param throwOnError if true, throw the last StreamBaseException that is encountered while stopping.
     * @throws StreamBaseException if a container was not able to stop; it is thrown only after all
     * containers have been stopped.
     */
    public void stopContainers(boolean throwOnError) throws StreamBaseException {
        // Two passes over a snapshot of the containers, each in reverse order. All sync threads
        // are stopped before any container is stopped. Failures do not end either pass; only the
        // last exception is kept and, if requested, thrown at the end.
        StreamBaseException caughtException = null;
        synchronized (containers) {
            List<Container> containerList = new ArrayList<Container>(containers.get().values());
            // Stop the SyncThreads first
            for (ReverseListIterator iterator = new ReverseListIterator(containerList); iterator.hasNext();) {
                Container c = (Container) iterator.next();
                Msg.debug("stopping syncThreads {0}", c.getName());
                try {
                    c.stopSyncThread();
                } catch (StreamBaseException e) {
                    Msg.error(e);
                    caughtException = e;
                }
            }
            // Then stop the containers
            for (ReverseListIterator iterator = new ReverseListIterator(containerList); iterator.hasNext();) {
                Container c = (Container) iterator.next();
                Msg.debug("stopping container {0}", c.getName());
                try {
                    c.stop();
                } catch (StreamBaseException e) {
                    Msg.error(e);
                    caughtException = e;
                }
            }
        }
        if (throwOnError && caughtException != null) {
            throw caughtException;
        }
    }

    /**
     * Clean up this ContainerManager, freeing up the resources held by all of its containers.
     */
	public void shutdown(boolean closeClassLoader) {
    	// Setting the flag under the map lock makes later adds, inits, starts and operator
    	// commands return early. The profile thread is ended and joined before containers are
    	// stopped. Stop errors are only logged, so shutdown always reaches env.shutdown().
    	synchronized (containers) {
            shutdown = true;
            
            if (profileThread != null) {
                profileThread.done();
                Util.join(profileThread);
                profileThread = null;
            }
            
            try {
                stopContainers(false);
            } catch (StreamBaseException e) {
                Msg.debug("exception while stopping containers during shutdown: {0}", e);
                Msg.debug(e);
            }
    		// Remove containers in opposite order in which they were created.
            //  In particular, the SystemContainer should be closed last!
            List<String> containerList = new ArrayList<String>(
                                            containers.get().keySet());
            // Removal runs in reverse of the map's key order, with system removal allowed. An
            // error on one container is logged and the rest are still removed.
            for (ReverseListIterator iterator = new ReverseListIterator(containerList); iterator.hasNext();) {
                String containerName = (String) iterator.next();
                try {
                    removeContainer(containerName, null, true, closeClassLoader);
                } catch (StreamBaseException e) {
                    Msg.debug("exception while shutting down container: {0}", containerName);
                    Msg.debug(e);
                }
            }

            env.shutdown();
        }
    }
    
	/**
	 * Runs the given task while holding the container map lock and the
	 * exclusive object locks of all started containers.
	 * @param runner the runner to be invoked
	 * @param stopLoopingBoxes if true, stop all boxes in a tight loop.
	 */
    public final void runExclusiveTask(Runnable runner, boolean stopLoopingBoxes) {
    	// The map itself is added to the lock list first, then each started container's exclusive
    	// object locks. LockingList takes all of them around the task; containers that are not
    	// started add no locks. The looping-box flag is reset to false in the finally, even if the
    	// task throws.
    	LockingList ll = new LockingList();
    	
    	Msg.debug("runExclusiveTask: {0}, stopLoopingBoxes {1}", runner.getClass().getName(), stopLoopingBoxes);
    	RuntimeEnv taskEnv = env;
    	try {
            // add all the core locks first
	        synchronized (containers) {
	        	ll.add(containers.get());
	            
	            for (Iterator<?> i = containers.get().values().iterator(); i.hasNext();) {
	                Container c = (Container) i.next();
	                
	                // then add the locks per-container.
	                try {
	                	ll.addAll(c.getModule().getExclusiveObjectLocks());
					} catch (ContainerNotStartedException e) {
						// container not started, ignore
					}
	            }
	        }
	        
            if (taskEnv != null) {
            	taskEnv.setStopAndScheduleLoopingBoxes(stopLoopingBoxes);
            }
        	
        	ll.lockAndRun(runner);
        	
    	} finally {
    		if (taskEnv != null) {
    			taskEnv.setStopAndScheduleLoopingBoxes(false);
    		}
    	}
    }

	
	/**
	 * Looks up a stream by name.
	 * @param streamPath The path to the stream
	 * @param strategy Capture transform strategy.  Specify FLATTEN for human readable schema.
	 * @return The StreamInfo
	 * @exception EvalException if the containing module is not found
	 */
	public StreamInfo getStreamInfo(Path streamPath, CaptureTransformStrategy strategy) throws StreamBaseException {
		// Throws NonExistentContainerException when the first path component names no container.
		Container c = getContainer(streamPath.getFirstComponent());
		Module module = c.getModule().getContainingModule(streamPath);
		if (module == null) {
			throw new EvalException("Cannot find module "
                    + streamPath.getAllButLastComponent());
		}
		return module.getMetaData().getStream(streamPath.getLastComponent(), strategy);
	}

	/**
	 * Given a stream hash, return the stream info.
	 * @param streamHash The hash of the stream.
	 * @return The stream info.
	 * @exception NoSuchComponentException if there is no component associated with the stream hash
	 */
	public StreamInfo getStreamInfoForHash (byte[] streamHash)
	    throws NoSuchComponentException
	{
	    return containers.getStreamInfoForHash(streamHash);
	}

	public File createSBARFileName(String containerName) {
		return createJarFileName("sbapp", containerName);
	}

	private File createJarFileName(String baseName, String containerName) {
		// Keeps drawing counter values until the file name is unused in jarsDir. With base "sbapp"
		// and counter value 7, the name is "sbapp_", then the mangled container name, then
		// "_7.jar".
		File jarFile;
		do {
			String jarFileName = Msg.format(JAR_FILE_TEMPLATE, baseName,
					AppGenUtil.mangle(containerName), String.valueOf(counter.incrementAndGet()));
			jarFile = new File(jarsDir, jarFileName);
		} while (jarFile.exists());
		Msg.debug("jarfilename: {0}", jarFile);
		return jarFile;
	}
	
    private File getCMTmpDir() throws StreamBaseException {
		File cmDir = new File(parentDirectory, "cm");
		Util.mkdirs(cmDir);
    	return cmDir;
    }

	File getJarParentDirectory() {
		return parentDirectory;
	}
    
    /**
     * Shares the counter with jar file names, so values are never repeated across both uses.
     */
    int nextIndex() {
    	return counter.incrementAndGet();
    }

	public List<ContainerConnection> getDownstreamConnections(Container c) {
        return getConnectionsBySrc(c.getName());
	}

	public List<ContainerConnection> getUpstreamConnections(Container c) {
        return getConnectionsByDest(c.getName());
	}

	/**
	 * Enqueues onto a system container stream, looked up with the FLATTEN strategy.
	 */
	public void systemEnqueue(Path stream, Tuple tuple) throws StreamBaseException {
        getSystemContainer().getModule().getMetaData().getStream(stream, CaptureTransformStrategy.FLATTEN).getEnqueuer().enqueue(tuple);
	}

	/**
	 * Sanity check that ensures the given container connection is not already
	 * registered.
	 * Only checks for local containers, so remote containers need to be made
	 * consistent at the time of deploy.
	 */
    private void validateContainerConnection(final ContainerConnection newSC) throws ContainerConnectionException {
    	// note that just checking the connection map can't differentiate local vs. remote containers
    	Set<ContainerConnection> allPossibleConnections = new HashSet<ContainerConnection>();
    	// look to see if src is local; if it is then we can easily validate the connection
    	if (newSC.getSrcEndpoint().isLocal()) {
    		allPossibleConnections.addAll(getConnectionsBySrc(newSC));
    	}
    	// look to see if dest is local; if it is then we can easily validate the connection
    	if (newSC.getDestEndpoint().isLocal()) {
    		allPossibleConnections.addAll(getConnectionsByDest(newSC));
    	}
    	if (allPossibleConnections.contains(newSC))
            throw new ContainerConnectionException("Container connection already exists", newSC);
    	validateSyncConnection(newSC);
    }
	
	/**
	 * Creates and stores an empty list the first time a name is looked up. Lookups for unknown
	 * names therefore leave an entry behind. The returned list is the live stored one, so callers
	 * add to and remove from it directly.
	 */
	private static List<ContainerConnection> getConnectionsBy(String containerName, Map<String, List<ContainerConnection>> whichOne) {
		List<ContainerConnection> result;
		if (!whichOne.containsKey(containerName)) {
			result = new ArrayList<ContainerConnection> ();
			whichOne.put(containerName, result);
		}
		result = whichOne.get(containerName);
		return result;
	}
	private List<ContainerConnection> getConnectionsBySrc(String containerName) {
        return getConnectionsBy(containerName, containerConnectionsBySrc);
	}
	private List<ContainerConnection> getConnectionsByDest(String containerName) {
        return getConnectionsBy(containerName, containerConnectionsByDest);
	}
	
	/**
	 * Registers a container connection for its local endpoints, and starts it
	 * if all of its local containers are started.
	 * @param sc
	 * @throws ContainerException
	 */
	public void registerContainerConnection(ContainerConnection sc) throws ContainerException {
	    // The connection is registered for each local endpoint. It is started only if every local
	    // endpoint's container exists and is started; one that is missing or not started defers
	    // the start. Registration and validation happen under the connection lock, but the start
	    // happens after the lock is released.
	    boolean shouldStart = true;
        // The source-keyed map's monitor guards changes to both connection maps during register
        // and remove.
        synchronized (containerConnectionsBySrc) {
            Map<String, Container> containerMap = containers.get();
            validateContainerConnection(sc);
            if (sc.getSrcEndpoint().isLocal()) {
                getConnectionsBySrc(sc).add(sc);

                Container c = containerMap.get(
                                        ((LocalEndpoint) sc.getSrcEndpoint()).getContainerName());
                shouldStart &= c == null ? false : c.getModule().isStarted();
            }
            if (sc.getDestEndpoint().isLocal()) {
                getConnectionsByDest(sc).add(sc);

                Container c = containerMap.get(
                                        ((LocalEndpoint) sc.getDestEndpoint()).getContainerName());
                shouldStart &= c == null ? false : c.getModule().isStarted();
            }
        }
        try {
	        if (shouldStart)
	            sc.start(this);
	    } catch (ContainerException e) {
	        removeContainerConnection(sc);
	        throw e;
	    }
	}
	
	private List<ContainerConnection> getConnectionsByDest(ContainerConnection sc) {
		assert sc.getDestEndpoint().isLocal() : sc;
		return getConnectionsByDest(((LocalEndpoint) sc.getDestEndpoint()).getContainerName ());
	}

	void registerContainerConnections(
			Collection<ContainerConnection> connections) 
	throws ContainerException {
		if (Util.isEmpty(connections))
			return;
		for (ContainerConnection conn : connections) {
			registerContainerConnection(conn);
		}
	}

	/**
	 * The returned loader delegates to the typecheck loader, then to the source container's and
	 * destination container's loaders. If either container does not exist, an unchecked
	 * RuntimeException is thrown.
	 */
	private ClassLoader getJointLoader(TypecheckEnv env, ContainerConnection cc) {
		ClassLoader cl = env.getClassLoader();
        DelegateClassLoader jointLoader = new DelegateClassLoader ( cl );
		try {
			jointLoader.addLoader(getContainer(cc.getSrcEndpoint().getPath().getFirstComponent()).getClassLoader());
			jointLoader.addLoader(getContainer (cc.getDestEndpoint ( ).getPath ( ).getFirstComponent ( )).getClassLoader ( ) );
		} catch (NonExistentContainerException ex) {
			throw new RuntimeException("Can only get a class loader for " +
					"a valid container connection");
		}
		return jointLoader;
	}

	
	private void createInitialContainerConnections (
			Container c )
	throws ContainerException
	, ContainerConnectionException
	{
		c.addAppContainerConnections();
	}
    
	/*
	 * Sets up the connection target for a connection whose src and dest
	 * containers both exist on the local node.
	 */
	public void setupLocalContainerConnection(ContainerConnection sc)
	throws NonExistentContainerException, ContainerConnectionException {
		assert sc.isLocal();
		sc.setConnection(newLocalContainerConnection(sc));
	}

	public void registerAndStartContainerConnection(ContainerConnection sc)
	throws ContainerException, ContainerConnectionException {
	    // Holds the connection lock across registration, init and start. No other register or
	    // remove can interleave between them. A failure unregisters the connection before
	    // rethrowing.
	    synchronized (containerConnectionsBySrc) {
	        registerContainerConnection(sc);
	        try {
        	    sc.init(this);
        	    sc.start(this);
        	} catch (ContainerException e) {
        	    removeContainerConnection(sc);
        	    throw e;
        	}
	    }
	}

	/**
	 * Rejects a local SYNCHRONOUS connection that would close a loop of SYNCHRONOUS connections
	 * back to its own local source container. It walks breadth-first over local SYNCHRONOUS
	 * connections, starting from the new one. For example, adding A->B while B->C and C->A already
	 * exist reaches A again with the path [A, B, C, A], and the add fails. ASYNCHRONOUS and
	 * non-local connections return early and are never part of the walk.
	 */
	private void validateSyncConnection(ContainerConnection newSC)
	throws ContainerConnectionException {
		if (newSC.getSynchronicity() != ContainerConnection.Synchronicity.SYNCHRONOUS) {
			return;
		}
		if (!newSC.isLocal())
			return;
		
		// Warn if this is a connection between the System container and 
		// another container.
		Container systemContainer;
		try {
			systemContainer = getSystemContainer();
		} catch (NonExistentContainerException e) {
			throw new ContainerConnectionException("Could not find system container", newSC, e);
		}
		if  (   systemContainer.getName().equals ( newSC.getSrcEndpoint().getPath().getFirstComponent() )
			||  systemContainer.getName().equals(newSC.getDestEndpoint().getPath().getFirstComponent())) {
			Msg.warn("{0}: SYNCHRONOUS connections to the system container are not recommended.  See the " +
			        "documentation for more information", newSC);
		}
		// Same-container connections skip the loop walk. A SYNCHRONOUS one is still rejected
		// later, when its target is built in newLocalContainerConnection.
		if (newSC.sameContainerContainerConnection())
			return;
		if (newSC.getSynchronicity() != ContainerConnection.Synchronicity.SYNCHRONOUS)
			return;
		
		
		// This code implements this rule:
		//  
		//  SYNCHRONOUS CCs cannot form a loop because the oldest threads will be waiting
		//  for the youngest threads to complete work on downstream workers.  This has
		//  the potential to deadlock.
		
		// [1]  maintain a graph of visited container names
		// [2]  maintain a queue of current SYNCHRONOUS CCs.
		// [3]  Start at the SYNC CC just being added { srcName, destName }
		//      add this to the list of [1], and all connections starting at destName to [2]
		// [4]  process the next CC in [2], 
		//      [4][a] if the next CC in the list leads back to the source, fail, else, proceed and add to the visited list
		//      [4][b] add all SYNC CCs, starting from the current dest to [2]
		// [5]  repeat [4][a][b] until no more SYNC CCs to process in [2]
		
		Map<String, Set<String>> visitedContainerNames = new HashMap<String, Set<String>>();
		// The walk is anchored on the local side of the new connection, and reaching that name
		// again is what counts as a loop.
		String sourceContainerName = newSC.getLocalSide().getContainerName();
		visitedContainerNames.put( sourceContainerName,
				new LinkedHashSet<String>(Arrays.asList(sourceContainerName)));
		// [2]
		LinkedHashSet<ContainerConnection> activeConnections = new LinkedHashSet<ContainerConnection>();
		activeConnections.add(newSC);
		// [5]
		while (! Util.isEmpty(activeConnections)) {
			// [4][a]
			ContainerConnection current = activeConnections.iterator().next();
			activeConnections.remove(current);
			// Each reached container stores the full path that led to it. The error message can
			// then list every container in the loop, not just the two ends.
			Set<String> path = new LinkedHashSet<String>();
			String prevContainerName = ((LocalEndpoint) current.getSrcEndpoint()).getContainerName();
			path.addAll(visitedContainerNames.get(prevContainerName));
			String currentContainerName = ((LocalEndpoint) current.getDestEndpoint()).getContainerName();
			path.add(currentContainerName);
			
			if (currentContainerName.equals(sourceContainerName))
				throw new ContainerConnectionException(
						Msg.format( "Container Connection will create a synchronous loop between the containers: {0}, which is unsupported"
                            , path)
						, newSC
				);
			// A container reached by a second route has its stored path replaced by the newer one.
			visitedContainerNames.put(currentContainerName, path);

			// [4][b]
			for (ContainerConnection conn : getConnectionsBySrc(currentContainerName)) {
				addIfLocalSync(activeConnections, conn);
			}
		}
	}

	private void addIfLocalSync(
			LinkedHashSet<ContainerConnection> activeConnections, ContainerConnection conn) {
		if ( conn.isLocal() && conn.getSynchronicity() == ContainerConnection.Synchronicity.SYNCHRONOUS)
			activeConnections.add(conn);
	}

	/**
	 * Compiles the connection's where expression into a ConnectionPredicate class; returns null
	 * when there is no expression. Source fields are visible in the expression unqualified and as
	 * "input" and "input1". The expression must be boolean, or an ExprException is thrown.
	 */
	private ConnectionPredicate createPredicate(Schema scm, ContainerConnection cc, TypecheckEnv env)
	throws StreamBaseException {
		if (Util.isEmpty(cc.getWhereExpression()))
			return null;
		String expr = cc.getWhereExpression();
        final ExprContext ctxt = new ExprContext(env);
        final TupleHandle th = new TupleHandle("containerConnectionData");
        ctxt.addFieldReferences(th, scm, "input", "input1");
        final CExpr cExpr = ctxt.parse(expr);
		if (cExpr.getType().getDataType() != DataType.BOOL)
			throw new ExprException(cExpr, MessageFormat.format(
			    "Predicate expression {0} returns the wrong type.  Expected boolean, got {1}",
			    cExpr.getStringRep(), cExpr.getType().getDataType()));
		
        final TopClassDecl predClassDecl = new MainClassDecl (
                Type.unique(
                        RuntimeUtil.getPackageName(cc.getLocalSide().getContainer(this).getModuleClass()) + ".predicate"
                            ), Modifier.PUBLIC
                    );
        predClassDecl.addImplements(ConnectionPredicate.class);
        DataClassGen dcg = DataClassCache.createSharedDataClass(scm);
        final MethodDecl evalMethod = MethodDecl.override(ConnectionPredicate.class, "evaluate");
        predClassDecl.add(evalMethod);

        final GenerationContext genCtxt = new GenerationContext(evalMethod, predClassDecl);
        final VarDecl castDC = dcg.cast(genCtxt, "dcCast", evalMethod.getArg(0));
        // Binds each schema field to its value in the cast data class, by field index, so the
        // expression can reference it.
        for (Schema.Field f : scm.fields() ) {
            genCtxt.defineField(
                    th, f.getName(), dcg.getValue(castDC, f.getIndex ( ))
            );
        }
        
        genCtxt.add ( new Return(cExpr.calculate(genCtxt).asPrimitiveBool()) );
        
		// The predicate is compiled against a loader that sees the typecheck classes plus both
		// containers' classes.
		ClassLoader jointLoader = getJointLoader ( env, cc );
		// Compile the generated predicate class into bytecode.
		final CGCompilationResults results;
        try {
            CompilationUnit cu = new CompilationUnit(predClassDecl);
            results = cu.compile(
                    jointLoader,
                    CompilationUnit.WhatToCompile.EVERYTHING);
        } catch (CompilationException e) {
            Msg.debug(e);
            throw new ContainerConnectionException(
                Msg.format("Unable to compile target handler class for container connections: {0}",
                    e), cc, e);
        }
      
        // Construct the result ConnectionPredicate.
        ClassLoader predicateLoader = results.getClassLoader(jointLoader);
        // The class name comes from the unit just compiled, so a missing class here is treated as
        // an internal error, not a user error.
        try {
			Class<?> predClass = predicateLoader.loadClass(predClassDecl.getName());
			return (ConnectionPredicate) Util.newInstanceForClass(predClass);
		} catch (ClassNotFoundException e) {
			// CG compiler should give us this binding !!!
			throw new RuntimeException(e);
		}
	}


	/**
	 * Creates the local connection target, retrying with the NEST strategy
	 * if FLATTEN fails.
	 */
	private StreamTarget newLocalContainerConnection(ContainerConnection sc)
	throws ContainerConnectionException, NonExistentContainerException {

        // Builds the target with FLATTEN first and retries with NEST if that throws. Each failure
        // is passed through DtmUtils.checkForTransactionException before going on. If both
        // attempts fail, the FLATTEN exception is the one thrown, and the NEST failure is only
        // logged at debug level.
        try {
            return newLocalContainerConnection(sc, CaptureTransformStrategy.FLATTEN);
        } catch (Throwable e) {
            // A transaction-related failure must not be hidden by the retry.
            DtmUtils.checkForTransactionException(e);
            try {
                return newLocalContainerConnection(sc, CaptureTransformStrategy.NEST);
            } catch (Throwable t) {
                Throwable cause = DtmUtils.checkForTransactionException(t);
                Msg.debug("Retried with NEST also failed, ", cause);
                throw e;
            }
        }
	}

    private StreamTarget newLocalContainerConnection(ContainerConnection sc,
                      CaptureTransformStrategy tupleSchemaStrategy)
            throws ContainerConnectionException, NonExistentContainerException {
		Path connectionPath = sc.getDestPath();

		Container destContainer = getContainer(connectionPath.getFirstComponent());
		//container exists
		try {
			// The destination's main module must exist before a target can be attached to it. Both
			// a null module and a not-started container are reported as
			// ContainerConnectionException.
			if (destContainer.getModule() == null) {
				throw new ContainerConnectionException(Msg.format(
				    "Unable to instantiate container connector for connection: "
				    + " destination module has not been initialized: {0}",
				    destContainer.getName()), sc);
			}
		} catch (ContainerNotStartedException e) {
			throw new ContainerConnectionException(
				  Msg.format("Unable to instantiate container connector for connection: {0}: "
				  + "destination module has not been initialized: {1}",
				  sc, destContainer.getName()), sc, e);
		}
        try {
            Module destModule = getContainingModule(connectionPath);
            FieldTransformer ft = null;
            StreamConnections destConnections =
                getStreamConnections(connectionPath, destModule,
                        "destination", tupleSchemaStrategy);
            StreamConnections srcConnections =
                getStreamConnections(sc.getSourcePath(),
                        getContainingModule(sc.getSourcePath()),
                        "source", tupleSchemaStrategy);
            final StreamTarget downstream = destConnections.newCCStreamTarget();

	        Schema destScm = destConnections.getSchema();
	        Schema srcScm = srcConnections.getSchema();
	        // When the source and destination schemas differ, FieldMapUtil.map is run up front. An
	        // unmappable pair then fails while the connection is being created, not on the first
	        // tuple. A field transformer is built only in this case; with identical fields ft
	        // stays null.
	        if (! srcScm.sameFieldsAs(destScm)) {
	            /*
	             * Throw an exception right now if the source and destination
	             * will not work.
	             */
	            FieldMapUtil.map(
	                    Location.NOWHERE,
	                    srcScm, sc.getSourcePath().toString(),
	                    destScm, downstream.getPath().toString(),
	                    EnumSet.noneOf(SchemaUtil.CoercionOptions.class),
	                    null
	            );
	
	            ft = DataClassFactories.getFieldTransformer(srcScm, destScm,
	                    EnumSet.noneOf(SchemaUtil.CoercionOptions.class), null);
	        }
	
	        // Null when the connection has no where expression.
	        ConnectionPredicate predicate =
	            createPredicate(srcScm, sc, env.getTypecheckEnv());
	
	        switch (sc.getSynchronicity()) {
	        case SYNCHRONOUS:
	            // A SYNCHRONOUS connection whose source and destination lie in the same container
	            // is rejected here. The loop check in validateSyncConnection skips that case.
	            if (sc.getSourcePath().getFirstComponent().equals(
	                                sc.getDestPath().getFirstComponent()))
	                throw new ContainerConnectionException(
	                        "connections within the same container must be ASYNCHRONOUS", sc);
	            return new SynchronousContainerConnection(
	                                   destModule,
	                                   downstream,
	                                   predicate,
	                                   connectionPath,
	                                   ft);
	        case ASYNCHRONOUS:
	            // The queue is named by destination path, "=", then source path. For example,
	            // source "a.out" and destination "b.in" give "b.in=a.out". This keeps queues
	            // distinct for different sources feeding one destination.
	            Path queueName =
	                new Path(connectionPath.toString() + "=" + sc.getSourcePath().toString());
	            return new AsynchronousContainerConnection(queueName,
	                                destModule,
	                                downstream,
	                                predicate,
	                                connectionPath,
	                                ft);
	        }
	        // Reached only if the synchronicity is neither SYNCHRONOUS nor ASYNCHRONOUS.
	        throw new RuntimeException("unknown synchronicity");
		} catch (ContainerConnectionException e) {
			throw e;
		} catch (StreamBaseException e) {
			throw new ContainerConnectionException("Could not form container connection", sc, e);
		}
	}
	
	private StreamConnections getStreamConnections(
            Path path, Module module, String what,
			CaptureTransformStrategy strategy) throws ContainerConnectionException {
		StreamConnections connections = module
				.getStreamConnections(path.getLastComponent(), strategy);
		if (connections == null) {
			throw new ContainerConnectionException(
			  Msg.format("Cannot find {0}: {1} in container: {2}",
			             what, path, path.getFirstComponent()));
		}
		return connections;
	}
	
	/**
	 * Returns the registered connection equal to the given one, so that the
	 * registered instance is the one torn down and removed.
	 * @param sc
	 * @return the registered container connection
	 * @throws ContainerConnectionException if no such connection is registered
	 */
	private ContainerConnection cannonicalizeConnection(ContainerConnection sc)
	throws ContainerConnectionException {
		// Looks in the source list when the source is local, otherwise in the destination list. It
		// returns the registered instance equal to the argument, so state such as isStarted comes
		// from the instance that was actually started.
		if (sc.getSrcEndpoint().isLocal()) {
			List<ContainerConnection> srcConnections = getConnectionsBySrc(sc);
			if (srcConnections.contains(sc)) {
				return srcConnections.get(srcConnections.indexOf(sc));
			}
		}
		else {
			List<ContainerConnection> destConnections = getConnectionsByDest(sc);
			if (destConnections.contains(sc)) {
				return destConnections.get(destConnections.indexOf(sc));
			}
		}
		throw new ContainerConnectionException("Can not find container connection", sc);
	}
	
	/**
	 * Stops the container connection if started and removes it from the runtime.
	 */
	public void removeContainerConnection(ContainerConnection sc)
	throws ContainerConnectionException {
		// The connection is unregistered from its local lists in the finally, even when stopping
		// it throws. A failing connection therefore does not stay registered.
		synchronized (containerConnectionsBySrc) {
	        sc = cannonicalizeConnection(sc);
	        Msg.debug("tear down container connection: {0}", sc);
	        try {
	            if (sc.isStarted())
	                sc.stop(this);
	        } catch (ContainerConnectionException e) {
	            throw e;
	        } catch (NonExistentContainerException e) {
	            throw new ContainerConnectionException(
	              "Exception caught while trying to tear down", sc, e);
	        } finally {
	            if (sc.getSrcEndpoint().isLocal())
	                getConnectionsBySrc(sc).remove(sc);
	            if (sc.getDestEndpoint().isLocal())
	                getConnectionsByDest(sc).remove(sc);
	        }
		}
	}
	
    private List<ContainerConnection> getConnectionsBySrc(ContainerConnection sc) {
        Endpoint srcEndpoint = sc.getSrcEndpoint();
        return getConnectionsBySrc(
                             ((LocalEndpoint) srcEndpoint).getContainerName());
    }

	ClassLoader getClassLoader() {
		return getEnv().getTypecheckEnv().getClassLoader();
	}

	public Container newContainer(
            String name, File appJar, JarClassLoader.IsTemp isTemp, Set<ContainerConnection> streamConnections,
            Container.StreamStatus enqueueStatus, Container.StreamStatus dequeueStatus,
            EnumSet<Container.ContainerType> containerType, String dataDir,
            TraceOptions traceOptions, OperatorResourceResolver resolver)
				throws ContainerException {
		// The application jar is loaded through BinDirManager before the Container is built.
		BinDirManager.getManager().loadJarOrDirectoryForContainer(appJar);
        return new Container(
            this, name, appJar, isTemp, streamConnections, enqueueStatus, dequeueStatus,
            containerType, dataDir, traceOptions, resolver);
	}

    public Container newContainer(
            String name, CGCompiler.InMemoryClassDefs classDefs,
            Set<ContainerConnection> streamConnections,
			Container.StreamStatus enqueueStatus, Container.StreamStatus dequeueStatus,
			EnumSet<Container.ContainerType> containerType, String dataDir,
			TraceOptions traceOptions, OperatorResourceResolver resolver)
    			throws ContainerException {
        return new Container(
                    this, name, classDefs, streamConnections, enqueueStatus, dequeueStatus,
                    containerType, dataDir, traceOptions, resolver);
	}

	public Container newContainer(
            ContainerDescriptor descriptor, File rootDirectory, SBAR sbar, OperatorResourceResolver resolver)
				throws ContainerException {
		// The container's classes come from container-jars/<container name>.jar when that jar
		// exists. Otherwise the extracted root directory is put on the class path.
		assert rootDirectory.isDirectory();
	    JarClassLoader jcl =
	            new JarClassLoader (getClassLoader(), "Create container " + descriptor.getAppName());
	    File containerJarDir = new File(rootDirectory, "container-jars");
	    File containerJar = new File(containerJarDir, descriptor.getContainerName() + ".jar");
	    try {
	        if (containerJar.exists())
	            jcl.addToClassPath(containerJar, JarClassLoader.IsTemp.NOT_TEMPORARY);
            else
                jcl.addToClassPath(rootDirectory, JarClassLoader.IsTemp.NOT_TEMPORARY);

	    } catch (IOException e) {
	        throw new ContainerException(Msg.format(
	                "Unable to use extracted bundle directory {0} for StreamBase Application Archive",
	                rootDirectory.getAbsolutePath()),
	                e);
	    }

        BinDirManager.getManager().loadJarOrDirectoryForContainer(rootDirectory);

	    try {
	        return new Container(
	                        this,
	                        descriptor.getContainerName(),
	                        jcl,
	                        sbar.getCompilationInfo(),
	                        descriptor.getContainerConnections(),
	                        descriptor.getEnqueueStatus(),
	                        descriptor.getDequeueStatus(),
	                        descriptor.getContainerType(),
	                        descriptor.getDatadir(),
	                        descriptor.getTraceOptions(),
	                        resolver);
	    } catch (StreamBaseException e) {
	        throw new ContainerException(e);
	    }
	}

    /**
     * Set this manager's {@link TimeServiceInternal} to the given {@code timeService}. If the
     * argument is {@code null}, then the default {@link TimeServiceInternal} will be used. See
     * {@link WallClockTimeService#SERVICE} for that default {@link TimeServiceInternal}.
     *
     * @param timeService the time service to set for this {@link ContainerManager}
     */
    public void setTimeService(TimeServiceInternal timeService) {
        // Null selects the wall-clock default. The system container is skipped because it always
        // uses wall-clock time. The field is updated in the finally, even if notifying a container
        // throws.
        if (this.timeService == timeService) return;
        TimeServiceInternal newTimeService = timeService == null ?
                getDefaultTimeService() : timeService;
        try {
            for (Container container : this.containers()) {
                if (container.isSystemContainer()) continue;
                container.notifyTimeServiceChange(this.timeService, newTimeService);
            }
        } finally {
            // set the new TimeService for this ContainerManager
            this.timeService = newTimeService;
        }
    }

    /**
     * Returns the {@link TimeServiceInternal} currently applied to this manager.
     *
     * @return the current {@link TimeServiceInternal}
     */
    public TimeServiceInternal getTimeService() {
        return timeService;
    }

    /**
     * Get the default {@link TimeServiceInternal}.
     *
     * @return the default {@link TimeServiceInternal}
     */
    private static TimeServiceInternal getDefaultTimeService() {
        return WallClockTimeService.SERVICE;
    }

    /**
     * Get the {@link TimeServiceInternal} to use for the given {@link Container}.
     *
     * @param container the container to get the {@link TimeServiceInternal} for
     * @return the {@link TimeServiceInternal} to use for the given container
     */
    TimeServiceInternal getTimeServiceForContainer(Container container) {
        assert (container != null);
        // Always use the WallClockTimeService for the SystemContainer
        if (container.isSystemContainer()) {
            return WallClockTimeService.SERVICE;
        }
        return timeService;
    }
}
