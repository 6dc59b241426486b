/*
 * Describes a container whose application arrives already compiled as an SBARGenerator.SBAR, so it
 * has no source text and no jar. Creating the container and generating code both come back to the
 * stored SBAR. createContainer asks the SBAR to build the container for this descriptor, and
 * generate returns results whose only compilable artifact is that SBAR. The container name,
 * application name and location are kept by the base class.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;

/**
 * A container whose application is already compiled (an {@link SBARGenerator.SBAR}).
 */
public class SBARContainerDescriptor extends BaseContainerDescriptor {
    private final SBARGenerator.SBAR sbar;

    /**
     * @param containerName the container's name
     * @param sbar the compiled application
     * @param loc where the container is declared, for errors
     * @param appName the application's name
     */
    public SBARContainerDescriptor(String containerName, SBARGenerator.SBAR sbar, LocatedItem loc, String appName)
            throws ContainerException {
        super(containerName, appName, loc);
        this.sbar = sbar;
    }

    public SBARGenerator.SBAR getSBAR() {
        return sbar;
    }

    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver modResolver, OperatorResourceResolver opResolver,
                                     ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        // The caller's operator resolver wins; only when it is null is the SBAR's own resolver
        // used. The module resolver and the monitor are not passed on.
        return sbar.createContainer(cm, this, opResolver != null ? opResolver : sbar.getResolver());
    }

    /**
     * @return the compiled application, added as it is
     */
    @Override
    public AppGenResults generate(AppParseContext ctxt, int appFlags, ProgressMonitorWithWarnings monitor) {
        // Nothing is compiled here: the context and flags are not read, and the results carry only
        // the stored SBAR.
        AppGenResults results = new AppGenResults();
        results.addCompilableArtifact(sbar);
        return results;
    }

    @Override
    protected boolean isJar() {
        // Returning false tells the base class that this descriptor offers no jar.
        return false;
    }

    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        // A compiled application has no jar, so asking for one always throws.
        throw new UnsupportedOperationException("A compiled application is not a jar file");
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        // There is no module text to give back, so this always throws a StreamBaseException naming
        // the container.
        throw new StreamBaseException("The application of container " + getContainerName() + " is compiled; it has no text");
    }
}
