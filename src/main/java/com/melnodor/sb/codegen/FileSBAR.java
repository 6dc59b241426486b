/*
 * Wraps a packaged application jar on disk as an SBAR: containers are created from the jar path
 * itself, while deployment configuration, build information and resources are read by opening the
 * jar again on each call. Every reader opens its own JarFile through getJarFile and closes it
 * before returning, except getResolver, whose returned stream closes the jar when the stream
 * itself is closed. getRuntimeConf calls getCompilationInfo first to learn which jar entry holds
 * the deployment configuration.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class FileSBAR implements SBARGenerator.SBAR {

    /**
     * The jar on disk; it is handed to the container manager and reopened for every read below.
     */
    private final File appJar;
    /**
     * Passed unchanged to newContainer, which uses it to know whether the jar file is temporary.
     */
    private final JarClassLoader.IsTemp isTemp;
    
    public FileSBAR(File appJar, JarClassLoader.IsTemp isTemp) {
        this.appJar = appJar;
        this.isTemp = isTemp;
    }
    
    @Override
    public Container createContainer(ContainerManager containerManager,
    		ContainerDescriptor app, OperatorResourceResolver resolver) throws ContainerException {
    	// The container is built from the jar path rather than from a class loader made here;
    	// every other setting comes from the descriptor, and the resolver is passed straight
    	// through.
    	return containerManager.newContainer(app.getContainerName(), appJar, isTemp,
    			   app.getContainerConnections(),
    			   app.getEnqueueStatus(),
    			   app.getDequeueStatus(),
    			   app.getContainerType(),
    			   app.getDatadir(),
    			   app.getTraceOptions(),
    			   resolver);
    }

    @Override
    public boolean inMemory() {return false;}
    
    /**
     * Each call opens a new JarFile; an IOException, such as a missing or unreadable jar, becomes
     * a StreamBaseException.
     */
    private JarFile getJarFile() throws StreamBaseException {
        try {
            // the caller is responsible for closing the returned jar file
            return new JarFile(appJar);
        } catch (IOException ex) {
            throw new StreamBaseException(ex);
        } 
    }

    /**
     *
     * @param fallbackConf conf to use as fallback values
     * @return configuration demanded by this application -- or null if there is no requirement
     * @throws StreamBaseException on error
     */
    @Override
    public DeployConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {

        // This opens and closes the jar once to read the manifest, before it is opened again just
        // below.
        String p = getCompilationInfo().getDeploymentPath();

        JarFile j = getJarFile();

        DeployConf conf;
        try {
            // The early return still runs the finally block, so the jar opened above is closed.
            if (p == null)
                // absence of this means no deploy conf.
                return null;

            ZipEntry e = j.getEntry (p);
            // The configuration is built fully while the stream is open; the stream is closed
            // here, before the jar is closed in finally.
            try (DataInputStream s = new DataInputStream (j.getInputStream (e))) {
                conf = new DeployConf(s, this, fallbackConf);
            }
        } catch (IOException x) {
            throw new StreamBaseException (x);
        } finally {
            Util.close (j);
        }
        return conf;
    }

    /**
     * 
     * @return build information read from the jar manifest
     * @throws StreamBaseException on error
     */
    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {
        // The jar is closed once the manifest has been read; its absolute path is passed along
        // with it.
        try (JarFile jf = getJarFile()){
            return new CompilationInfo(jf.getManifest(), appJar.getAbsolutePath());
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     *
     * @return a resolver for reading resources in this SBAR
     */
    @Override
    public ModuleAndOperatorResourceResolver getResolver() {
        // Resources are read directly from jar entries, without extracting the jar.
        return new TempFileResourceResolver() {
            @Override
            public InputStream getContents(File f) throws StreamBaseException {
                final JarFile jf = FileSBAR.this.getJarFile();
                try {
                    // The unix-style path is tried first, then the windows-style one, so either
                    // separator form can match an entry; if neither matches, the error names the
                    // unix form.
                    ZipEntry e = jf.getEntry (Util.unixPath (f));
                    if (e == null)
                        e = jf.getEntry (Util.windowsPath (f));
                    if (e == null)
                        throw new ResourceNotFoundException(Util.unixPath(f));
                    InputStream in = jf.getInputStream (e);
                    // closing the stream also closes the jar file
                    return new FilterInputStream (in) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            jf.close();
                        }
                    };
                } catch (IOException e) {
                    throw new StreamBaseException(e);
                } 
            }
            
        };
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        // The jar is added as auxiliary content under modules plus its file name, for example
        // modules/app.sbar for a jar named app.sbar.
        compUnit.addAuxContent(new AuxData.FileAux(Util.pathJoin(new String[] {"modules", appJar.getName()}), appJar));
    }
    
    @Override
    public String getName() {
        return "FileSBar:"+appJar.getAbsolutePath();
    }
}
