package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.SBARGenerator;

import java.io.File;

/**
 * The classes and resources produced by compiling a {@link CompilationUnit}, whether held in memory
 * or written to a directory.
 */
public interface CGCompilationResults {
    /** A new class loader over the results, under the parent given at compilation. */
    ClassLoader getClassLoader();

    /** A new class loader over the results, under the given parent. */
    ClassLoader getClassLoader(ClassLoader parentLoader);

    /** An application archive holding the results. */
    SBARGenerator.SBAR createSBAR(String name) throws StreamBaseException;

    /** Writes the results into a jar; a temporary file is made when jarFile is null. */
    File createJar(File jarFile) throws StreamBaseException;

    /** Copies the results into the given directory. */
    void saveToDir(File dir) throws StreamBaseException;

    /** Releases temporary files. */
    void cleanup();
}
