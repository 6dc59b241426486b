/*
 * Holds a container's settings and builds a container from them in one of two ways chosen by
 * isJar. If the application is an archive, the subclass copies it to a temporary file, which is
 * wrapped as a FileSBAR. If it is text, an SBARGenerator compiles it using the container-scope and
 * module-scope parameters. Either way the resulting SBAR creates the container and is passed this
 * descriptor. generate separately turns the same text into Java code through App.create and the
 * caller's parse context. Subclasses supply isJar, getJarInTmpDir and getUnparsedModule;
 * everything else here is plain state with null-safe setters.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The settings common to container descriptors, and the making of a container from an
 * application given as text (compiled here) or as an archive (see {@link #isJar()}).
 */
public abstract class BaseContainerDescriptor implements ContainerDescriptor {
    private final String containerName;
    private final String appName;
    private final Location location;
    /**
     * Insertion-ordered, so connections come back in the order they were added; a connection equal
     * to one already present (same endpoints, operator and filter) is kept once.
     */
    private final Set<ContainerConnection> connections = new LinkedHashSet<ContainerConnection>();
    /**
     * Starts as just NORMAL; the set object itself never changes, since setContainerType refills
     * it and getContainerType hands out copies.
     */
    private final EnumSet<Container.ContainerType> containerType = EnumSet.of(Container.ContainerType.NORMAL);
    /**
     * Read only by generate, which passes the kinds to the parse context; the set keeps each kind
     * once.
     */
    private final Set<ErrorKind> suppressedErrors = new LinkedHashSet<ErrorKind>();
    private Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;
    private Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;
    /**
     * Null until set.
     */
    private String datadir;
    /**
     * Never null: the field and setTraceOptions both fall back to a fresh TraceOptions(false).
     */
    private TraceOptions traceOptions = new TraceOptions(false);
    /**
     * Never null, like moduleScopeParams: the setters swap null for an empty Params, so
     * SBARGenerator and ModuleParseContext always get an object.
     */
    private Params containerScopeParams = new Params();
    private Params moduleScopeParams = new Params();
    private boolean suspendOnStartup = false;

    /**
     * @param containerName the container's name
     * @param appName the application's name (may be null)
     * @param loc where the container is declared, for errors
     * @throws ContainerException if the name is not a valid container name
     */
    protected BaseContainerDescriptor(String containerName, String appName, LocatedItem loc) throws ContainerException {
        // A name that is null, empty or contains a dot is rejected, e.g. "c1" passes and "c1.x"
        // fails; stream paths such as container.stream begin with the container name.
        if (containerName == null || containerName.isEmpty() || containerName.indexOf('.') >= 0) {
            ContainerException e = new ContainerException("Invalid container name: " + containerName);
            // The exception carries the same location the field would hold, Location.NOWHERE when
            // no item is given.
            e.setLocation(loc == null ? Location.NOWHERE : loc.getLocation());
            throw e;
        }
        this.containerName = containerName;
        this.appName = appName;
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
    }

    /**
     * @return true if the application is an archive ({@link #getJarInTmpDir}), false for text
     */
    protected abstract boolean isJar() throws ContainerException;

    /**
     * @return the archive of the application, as a file
     */
    protected abstract File getJarInTmpDir(ContainerManager cm) throws ContainerException;

    /**
     * @return the text of the application
     */
    public abstract RunnableText getUnparsedModule() throws StreamBaseException;

    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver modResolver, OperatorResourceResolver opResolver,
                                     ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        SBARGenerator.SBAR sbar;
        // isJar is asked first; for a file-based descriptor that opens the file once and caches
        // the answer.
        if (isJar()) {
            // The subclass provides a fresh copy, marked TEMPORARY for the class loader.
            sbar = new FileSBAR(getJarInTmpDir(cm), JarClassLoader.IsTemp.TEMPORARY);
        } else {
            // A null module resolver becomes an EmptyModuleResolver, so the text compiles without
            // any external modules.
            SBARGenerator gen = new SBARGenerator(cm.getEnv(), modResolver == null ? new EmptyModuleResolver() : modResolver,
                                                  containerScopeParams, moduleScopeParams, 1);
            // A null monitor is replaced by the null monitor, so compilation never has to check
            // for one.
            sbar = gen.create(containerName, getUnparsedModule(),
                              monitor == null ? ProgressMonitorWithWarnings.nullMonitor() : monitor);
        }
        // Per the interface, a null operator resolver means the archive's own resolver from the
        // SBAR is used.
        return sbar.createContainer(cm, this, opResolver != null ? opResolver : sbar.getResolver());
    }

    @Override
    public AppGenResults generate(AppParseContext ctxt, int appFlags, ProgressMonitorWithWarnings monitor)
            throws StreamBaseException {
        // The suppressed kinds must reach the context before App.create parses, or their errors
        // would fail the parse.
        ctxt.addSuppressedErrors(suppressedErrors);
        App app = App.create(getUnparsedModule(), ctxt,
                             new ModuleParseContext(containerScopeParams, moduleScopeParams, appFlags),
                             monitor == null ? ProgressMonitorWithWarnings.nullMonitor() : monitor);
        // The runtime environment comes from the parse context's configuration and typecheck
        // environment, since no ContainerManager is available here.
        SBARGenerator gen = new SBARGenerator(new RuntimeEnv(ctxt.getConfFile(), ctxt.getTypecheckEnv()), ctxt,
                                              containerScopeParams, moduleScopeParams, 1);
        // The generated class name is derived from the container name and the parsed app.
        return gen.generate(app, SBARGenerator.createClassName(containerName, app), 0);
    }

    /** The descriptor's settings are given to the container when it is made; nothing is left to check. */
    @Override
    public void checkContainerParams(Container container) throws StreamBaseException {
    }

    @Override
    public String getContainerName() {
        return containerName;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void addContainerConnection(ContainerConnection connection) {
        connections.add(connection);
    }

    @Override
    public Set<ContainerConnection> getContainerConnections() {
        // A read-only view rather than a copy, so callers see connections added later but cannot
        // add any themselves.
        return Collections.unmodifiableSet(connections);
    }

    @Override
    public EnumSet<Container.ContainerType> getContainerType() {
        // A copy, so callers cannot change the descriptor's types through the returned set.
        return EnumSet.copyOf(containerType);
    }

    /** Sets the kinds of the container (normal, generated by the system, ...). */
    public void setContainerType(EnumSet<Container.ContainerType> types) {
        // Clear then add replaces the contents; an empty argument leaves the container with no
        // types at all.
        containerType.clear();
        containerType.addAll(types);
    }

    @Override
    public Container.StreamStatus getEnqueueStatus() {
        return enqueueStatus;
    }

    @Override
    public void setEnqueueStatus(Container.StreamStatus status) {
        this.enqueueStatus = status;
    }

    @Override
    public Container.StreamStatus getDequeueStatus() {
        return dequeueStatus;
    }

    @Override
    public void setDequeueStatus(Container.StreamStatus status) {
        this.dequeueStatus = status;
    }

    @Override
    public String getDatadir() {
        return datadir;
    }

    @Override
    public void setDatadir(String datadir) {
        this.datadir = datadir;
    }

    @Override
    public TraceOptions getTraceOptions() {
        return traceOptions;
    }

    @Override
    public void setTraceOptions(TraceOptions traceOptions) {
        // Null falls back to tracing off, so getTraceOptions never returns null.
        this.traceOptions = traceOptions == null ? new TraceOptions(false) : traceOptions;
    }

    @Override
    public void setContainerScopeParams(Params params) {
        this.containerScopeParams = params == null ? new Params() : params;
    }

    @Override
    public void setModuleScopeParams(Params params) {
        this.moduleScopeParams = params == null ? new Params() : params;
    }

    @Override
    public void addSuppressedError(ErrorKind kind) {
        // Adding the same kind twice has no further effect.
        suppressedErrors.add(kind);
    }

    @Override
    public boolean isSuspendOnStartup() {
        return suspendOnStartup;
    }

    @Override
    public void setSuspendOnStartup(boolean suspend) {
        this.suspendOnStartup = suspend;
    }

    @Override
    public String toString() {
        // E.g. "FileContainerDescriptor[c1, app.sbapp]", or "FileContainerDescriptor[c1]" when the
        // application name is null.
        return getClass().getSimpleName() + "[" + containerName + (appName == null ? "" : ", " + appName) + "]";
    }
}
