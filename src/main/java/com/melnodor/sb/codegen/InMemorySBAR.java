/*
 * Presents compiled class definitions that live in memory as an application archive. Containers
 * are built straight from those definitions. The deployment configuration and module or operator
 * resources are read from the definitions' auxiliary content, looked up by path. To embed the
 * archive in another compilation unit, the definitions are written to a temporary jar, read back
 * as bytes and added under modules/.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TempFileResourceResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * An application archive whose classes and resources are held in memory, as compiled.
 */
public class InMemorySBAR implements SBARGenerator.SBAR {
    /**
     * Holds the compiled classes and the auxiliary content map keyed by path; every method reads
     * from it, and the constructor keeps the reference it is given.
     */
    private final CGCompiler.InMemoryClassDefs classDefs;
    /**
     * Used for the jar entry name in addToCompilationUnit and, with a prefix, in getName.
     */
    private final String name;

    public InMemorySBAR(CGCompiler.InMemoryClassDefs classDefs, String name) {
        this.classDefs = classDefs;
        this.name = name;
    }

    @Override
    public Container createContainer(ContainerManager containerManager, ContainerDescriptor app,
                                     OperatorResourceResolver resolver) throws ContainerException {
        // Hands the in-memory class definitions to the manager where a file-based archive would
        // be; every other argument comes from the descriptor.
        return containerManager.newContainer(app.getContainerName(), classDefs,
                                             app.getContainerConnections(),
                                             app.getEnqueueStatus(),
                                             app.getDequeueStatus(),
                                             app.getContainerType(),
                                             app.getDatadir(),
                                             app.getTraceOptions(),
                                             resolver);
    }

    @Override
    public boolean inMemory() {
        return true;
    }

    /**
     * Tries the path as given first and, only if that misses, again with every backslash turned
     * into '/', so a path such as conf\app.sbd finds an entry stored as conf/app.sbd. Returns null
     * when neither form is present.
     */
    private AuxData getEntry(String path) {
        AuxData a = classDefs.getAuxContent().get(path);
        return a != null ? a : classDefs.getAuxContent().get(path.replace('\\', '/'));
    }

    /**
     * @return the deployment configuration stored in the archive, null if it has none
     */
    @Override
    public DeployConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {
        String p = getCompilationInfo().getDeploymentPath();
        // A null deployment path means no configuration was compiled in, which gives null; a path
        // that names no entry is an error instead.
        if (p == null) {
            return null;
        }
        AuxData entry = getEntry(p);
        if (entry == null) {
            throw new ResourceNotFoundException(p);
        }
        // Try-with-resources closes the stream once DeployConf has read it. IO failures are
        // wrapped as StreamBaseException.
        try (DataInputStream s = new DataInputStream(entry.getContentStream())) {
            return new DeployConf(s, this, fallbackConf);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {
        return classDefs.getCompilationInfo();
    }

    @Override
    public ModuleAndOperatorResourceResolver getResolver() {
        // Each call builds a new resolver. Its getContents turns the file into a forward-slash
        // path with Util.unixPath and reads the matching auxiliary entry. The returned stream is
        // left open for the caller.
        return new TempFileResourceResolver() {
            @Override
            public InputStream getContents(File f) throws StreamBaseException {
                AuxData entry = getEntry(Util.unixPath(f));
                if (entry == null) {
                    throw new ResourceNotFoundException(Util.unixPath(f));
                }
                try {
                    return entry.getContentStream();
                } catch (IOException e) {
                    throw new StreamBaseException(e);
                }
            }
        };
    }

    /**
     * The archive goes into the unit as a jar under modules/.
     */
    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        try {
            // createJar takes a File, so the jar goes through a temporary file. Its bytes are then
            // copied into memory, and the finally block deletes the file whether or not the copy
            // succeeded.
            File tmp = File.createTempFile("InMemorySBAR", ".sbar");
            try {
                classDefs.createJar(tmp);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                Files.copy(tmp.toPath(), bytes);
                // The entry path is modules joined with name + ".sbar"; for example, the name app
                // gives modules/app.sbar in the unit's auxiliary content.
                compUnit.addAuxContent(new AuxData.ByteAux(Util.pathJoin(new String[] {"modules", name + ".sbar"}),
                                                           bytes.toByteArray()));
            } finally {
                tmp.delete();
            }
        } catch (IOException e) {
            // This override declares no checked exceptions, so a failure to create, write or read
            // the temporary jar becomes an IllegalStateException.
            throw new IllegalStateException("Unable to archive " + name, e);
        }
    }

    @Override
    public String getName() {
        // The prefix is added only here; the jar entry in addToCompilationUnit uses the bare name.
        return "InMemorySBAR:" + name;
    }
}
