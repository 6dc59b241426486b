/*
 * Compilation results held only in memory: class loaders, archives, jar files and directory output
 * all come from one InMemoryClassDefs. The loader parent defaults to this class's own loader when
 * none is given. Failures writing files surface as StreamBaseException carrying the target path,
 * and cleanup has nothing to release.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class MemoryCompilationResults implements CGCompilationResults {
    private final ClassLoader parentLoader;
    private final CGCompiler.InMemoryClassDefs classDefs;
    
    MemoryCompilationResults(CGCompiler.InMemoryClassDefs classDefs, ClassLoader parentLoader) {
        this.classDefs = classDefs;
        // A null parent falls back to the loader that loaded this class.
        this.parentLoader = parentLoader == null ? getClass().getClassLoader() : parentLoader;
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.CGCompilationResults#getClassLoader()
     */
    @Override
    public ClassLoader getClassLoader() {
        // Uses the parent fixed at construction.
        return getClassLoader(parentLoader);
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.CGCompilationResults#getClassLoader(java.lang.ClassLoader)
     */
    @Override
    public ClassLoader getClassLoader(ClassLoader parentLoader) {
        return classDefs.newClassLoader(parentLoader);
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.CGCompilationResults#createSBAR(java.lang.String)
     */
    @Override
    public SBARGenerator.SBAR createSBAR(String name) {
        // Wraps the same classDefs under the given name.
        return new InMemorySBAR(classDefs, name);
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.CGCompilationResults#cleanup()
     */
    @Override
    public void cleanup() {
        // Nothing to do but gc
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.CGCompilationResults#createJar(java.io.File)
     */
    @Override
    public File createJar(File jarFile) throws StreamBaseException {
        // With no file given, a name such as SBARGenerator.7.sbar is built from a shared counter
        // inside the directory CGUtil.createTempDirectory returns.
        if(jarFile == null) {
            jarFile = new File(CGUtil.createTempDirectory(),
                    MessageFormat.format("SBARGenerator.{0}.sbar", Util.nextTmpFileCounter()));
        }
        try {
            classDefs.createJar(jarFile);
            return jarFile;
        } catch (IOException e) {
            // The IOException is wrapped so callers handle a single exception type.
            throw new StreamBaseException(MessageFormat.format("Unable to create temporary StreamBase Application Archive for jar: {0}", jarFile.getPath()), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.codegen.CGCompilationResults#saveToDir(java.io.File)
     */
    @Override
    public void saveToDir(File dir) throws StreamBaseException {
        try {
            classDefs.saveToDir(dir);
        } catch (IOException e) {
            // Wrapped as in createJar, naming the target directory.
            throw new StreamBaseException(MessageFormat.format("Unable to create temporary StreamBase Application Archive in directory: {0}", dir.getPath()), e);
        }
    }

}
