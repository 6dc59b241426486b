/*
 * The contract for describing a container before it is added. Callers configure it through the
 * setters and add connections. They then either build it with createContainer or produce code with
 * generate; checkContainerParams runs after the container is initialized. It extends LocatedItem,
 * so errors can point to where the container was declared. BaseContainerDescriptor implements all
 * of it except how the application is obtained.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a container is to be made of before it is added: its name, its application (as text, an
 * archive or compiled classes), its connections with other containers, its stream statuses, data
 * directory, tracing and parameters.
 */
public interface ContainerDescriptor extends LocatedItem {

    /**
     * The name must be non-empty and contain no dot in BaseContainerDescriptor.
     */
    String getContainerName();

    /**
     * @return the name of the application, null if unknown
     */
    String getAppName();

    /**
     * Builds the container (compiling its application if needed).
     * @param modResolver finds the modules the application references (may be null)
     * @param opResolver finds the operators' resources (null for the application's own)
     */
    Container createContainer(ContainerManager cm, ModuleResolver modResolver, OperatorResourceResolver opResolver,
                              ProgressMonitorWithWarnings monitor) throws StreamBaseException;

    /**
     * Generates the Java code of the container's application.
     * @param appFlags the flags of the application
     */
    AppGenResults generate(AppParseContext ctxt, int appFlags, ProgressMonitorWithWarnings monitor)
            throws StreamBaseException;

    /** Checks, once the container is initialized, that the descriptor's settings fit it. */
    void checkContainerParams(Container container) throws StreamBaseException;

    /**
     * Adding an equal connection twice has no effect in BaseContainerDescriptor, which keeps them
     * in a set.
     */
    void addContainerConnection(ContainerConnection connection);

    Set<ContainerConnection> getContainerConnections();

    /**
     * BaseContainerDescriptor returns a copy holding NORMAL unless it has been set.
     */
    EnumSet<Container.ContainerType> getContainerType();

    Container.StreamStatus getEnqueueStatus();

    void setEnqueueStatus(Container.StreamStatus status);

    Container.StreamStatus getDequeueStatus();

    void setDequeueStatus(Container.StreamStatus status);

    /**
     * @return the container's data directory, null for the server's
     */
    String getDatadir();

    void setDatadir(String datadir);

    TraceOptions getTraceOptions();

    void setTraceOptions(TraceOptions traceOptions);

    /**
     * In BaseContainerDescriptor, both parameter sets go to the compiler of the text, and null
     * means empty.
     */
    void setContainerScopeParams(Params params);

    void setModuleScopeParams(Params params);

    /** Makes errors of the kind (e.g. invalid file names) not fail the compilation. */
    void addSuppressedError(ErrorKind kind);

    /**
     * @return whether the container stays suspended when it is started after being added
     */
    boolean isSuspendOnStartup();

    void setSuspendOnStartup(boolean suspend);
}
