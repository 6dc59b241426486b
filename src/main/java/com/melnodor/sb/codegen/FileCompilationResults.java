package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;

/**
 * Results from compilation of application or module to a file system directory.  The contents
 * of the directory are packaged into an SBAR jar file.  A classloader can be created
 * that is initialized with the contents of the directory.
 */
public class FileCompilationResults implements CGCompilationResults {

    private final File binDir;
    private final ClassLoader parentLoader;

    FileCompilationResults(File binDir, ClassLoader parentLoader) {
        this.binDir = binDir;
        // A null parent falls back to the loader of this class, so the no-argument
        // getClassLoader() never hands URLClassLoader a null parent, which would delegate straight
        // to the bootstrap loader.
        this.parentLoader = parentLoader == null ? getClass().getClassLoader() : parentLoader;
    }

    /**
     * Create a class loader for the results, using the default parent loader
     */
    @Override
    public ClassLoader getClassLoader() {
        return getClassLoader(parentLoader);
    }

    /**
     * Create a classloader for the results
     */
    @Override
    public ClassLoader getClassLoader(ClassLoader parentLoader) {
        try {

            // Each call builds a new loader, so classes loaded through two calls are distinct
            // types. The loader is never closed here.
            return
                new URLClassLoader(new URL[] {binDir.toURI().toURL()}, parentLoader);

        } catch (MalformedURLException e) {

            // We should never get a malformed URL, since we can construct the URL directly
            // from an existing file.
            throw new RuntimeException(e);
        }
    }

    /**
     * create a temporary jar and wrap in an SBARGenerator.SBAR
     * @param appName name of the application -- unused
     * @return an SBAR for the application just compiled
     * @throws StreamBaseException on error
     */
    @Override
    public SBARGenerator.SBAR createSBAR(String appName) throws StreamBaseException {
        // appName is ignored. The jar is written to a fresh temporary directory and marked
        // TEMPORARY.
        return new FileSBAR(createJar(null), JarClassLoader.IsTemp.TEMPORARY);
    }

    /**
     * make a packaged SBAR out of this module
     *
     * @param moduleJar if non-null, the jar file to write to, otherwise a temporary file is created
     * @return the created jar file -- the same as moduleJar if that is non-null.
     */
    @Override
    public File createJar(File moduleJar) throws StreamBaseException {
        // With no target given, the jar goes into a new temp directory, and the counter keeps
        // names distinct within the process.
        if (moduleJar == null) {
            moduleJar = new File(CGUtil.createTempDirectory(), MessageFormat.format("SBARGenerator.{0}.sbar",
                                                                                       Util.nextTmpFileCounter()));
        }
        final File saveFile = moduleJar;
        CGCompiler.createJar(binDir, saveFile);
        return saveFile;
    }

    /**
     * copy all artifacts from this compilation into the given directory
     *
     * @param dir the directory to write to
     * @throws StreamBaseException on error
     */
    @Override
    public void saveToDir(File dir) throws StreamBaseException {
        try {
            Util.copyDirectory(binDir, dir);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * clean up any temp files.  Do nothing if saving to a module dir!
     */
    @Override
    public void cleanup() {
        // binDir is deleted only when temp-dir deletion is on and no fixed BIN_DIR is configured.
        // A configured bin dir is always kept.
        if (CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR &&
            Util.isEmpty(CompilerProperties.getInstance().CODEGEN.BIN_DIR)) {
            Util.deleteDir(binDir);
        }
    }
}
