/*
 * Collects generated top-level class declarations and auxiliary data from Compilable objects, then
 * compiles them into either in-memory class definitions or a binary directory. Compilables are
 * added through the constructors or addAll, and each one calls addToCompilationUnit, from which it
 * can register classes with addTopClassDecl and extra content with addAuxContent. compile
 * optionally refactors the collected classes first, picks source and binary directory names, and
 * hands the unit to CGCompiler. Static atomic counters add up compile time, refactoring time and
 * instance counts across all units until the getAndReset methods read and zero them.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CompilationUnit represents the unit of work for CGCompiler/CodeGen. Essentially,
 * for one instance of a CompilationUnit, there should be only <em>one</em> call to obtain
 * compilation results.
 */
public class CompilationUnit  {

    private static final String DEF_SRC_DIR = "src";
    private static final String DEF_BIN_DIR = "src";
    /**
     * MessageFormat patterns: when UNIQUE_DIR is set, {0} becomes a counter value, so counter 7
     * yields srcdir.7 and bindir.7.
     */
    private static final String TMP_SRC_DIR = "srcdir.{0}";
    private static final String TMP_BIN_DIR = "bindir.{0}";

    private static final Logger _LOGGER = LoggerFactory.getLogger(CompilationUnit.class);

    /**
     * These totals are shared by every instance and updated atomically, so units compiled on
     * different threads add into the same totals.
     */
    private static final AtomicLong compilationTimeMilliseconds = new AtomicLong();
    private static final AtomicLong refactoringTimeMilliseconds = new AtomicLong();
    private static final AtomicLong compilationInstances = new AtomicLong();

    private final List<TopClassDecl>       decls     = new ArrayList<>();
    /**
     * Holds the type name of each declaration passed to addTopClassDecl, so that a second class
     * with the same name trips its assertion.
     */
    private final Set<String>              declNames = new HashSet<>();
    /**
     * Keyed by AuxData name, so adding content under a name that is already present replaces the
     * earlier entry.
     */
    private final Map<String, AuxData>     aux       = new HashMap<>();

    /**
     * Set after the first refactor pass; refactor returns early once it is set, so calling compile
     * twice does not refactor the same classes again.
     */
    private boolean doneRefactored = false;

    // The interface by which all code involved in the CodeGen pipeline can
    // be added to the CompilationUnit.
    public interface Compilable {
        void addToCompilationUnit(CompilationUnit compilationUnit);
        String getName();
    }

    public CompilationUnit(Compilable... compilables) {
        compilationInstances.incrementAndGet();
        addAll(compilables);
    }

    public CompilationUnit(Collection<? extends Compilable> compilables) {
        compilationInstances.incrementAndGet();
        addAll(compilables);
    }

    public static long getAndResetCompilationTimeMilliseconds() {
        // getAndSet(0) returns the total and zeroes it in one atomic step, so time added
        // concurrently is counted in either this read or the next, never dropped.
        return compilationTimeMilliseconds.getAndSet(0);
    }

    public static long getAndResetRefactoringTimeMilliseconds() {
        return refactoringTimeMilliseconds.getAndSet(0);
    }

    public static long getAndResetCompilationUnits() {
        return compilationInstances.getAndSet(0);
    }

    /**
     * Convenience method to construct and compile. If you need to append more code
     * with the API, don't use this. This doesn't allow further addition.
     */
    public static CGCompilationResults compile(Compilable compilable,
                                               ClassLoader parentLoader) throws CompilationException {
        CompilationUnit cu = new CompilationUnit(compilable);
        return cu.compile(parentLoader);
    }


    public void addAll(Collection<? extends Compilable> compilables) {
        for(Compilable c : compilables) {
            // Each compilable receives this unit and registers its own classes and content;
            // nothing is added here directly.
            c.addToCompilationUnit(this);
        }
    }

    public void addAll(Compilable... compilables) {
        for(Compilable c : compilables) {
            c.addToCompilationUnit(this);
        }
    }

    public void addAuxContent(AuxData auxData) {
        aux.put(auxData.getName(), auxData);
    }

    public boolean hasAuxContent(String filename) {
        return aux.containsKey(filename);
    }

    /**
     * Method typically called from Compilable.addToCompilationUnit(CompilationUnit)
     * implementations. This method ensures no java type name will hit a conflict
     * when resident in the classloader.
     *
     * @param decl
     */
    public void addTopClassDecl(TopClassDecl decl) {
        // if it's a new name, all is ok
        boolean addedNewType = declNames.add(decl.getType().getName());
        // else the name already exists and the entry won't be added, will assert.
        assert (addedNewType) : "Duplicate type: " + decl.getType();
        decls.add(decl);
    }

    public List<TopClassDecl> getTopClassDecls() {
        return decls;
    }

    public void clearTopClassDecls() {
        decls.clear();
    }
    private void refactor() {
        assert (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) :
            this;
        if (doneRefactored) {
            _LOGGER.debug("attempted to re-refactor");
            return;
        }
        // refactor all top-level classes, collecting the newly created ones.
        long start = System.currentTimeMillis();
        _LOGGER.debug("Maximum statement limit: " + CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT);
        // Classes created during refactoring are collected here rather than added to decls inside
        // the loop, because changing the ArrayList while iterating it would throw
        // ConcurrentModificationException.
        LinkedList<TopClassDecl> newTops = new LinkedList<>();
        for (TopClassDecl top : decls) {
            RefactorContext.CurrentLocation loc = new RefactorContext.CurrentLocation(top.getType().getLastComponent());
            top.refactor(newTops, loc);
        }
        // New classes are added through addTopClassDecl so the duplicate-name check applies to
        // them, and they are not refactored themselves in this pass.
        newTops.forEach(this::addTopClassDecl);
        doneRefactored = true;
        long end = System.currentTimeMillis();
        refactoringTimeMilliseconds.addAndGet(end - start);
    }

    public CGCompilationResults compile(ClassLoader parentLoader) throws CompilationException {
        return compile(parentLoader, WhatToCompile.EVERYTHING);
    }

    public enum WhatToCompile {
        EVERYTHING,
        ONLY_SOURCE
    }

    public CGCompilationResults compile(ClassLoader parentLoader, WhatToCompile what) throws CompilationException {
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
            refactor();
        }
        else {
            _LOGGER.trace("REFACTORING disabled");
        }
        long start = System.currentTimeMillis();
        String relativeSrcDir = DEF_SRC_DIR;
        String relativeBinDir = DEF_BIN_DIR;
        boolean tempDir = CompilerProperties.getInstance().CODEGEN.UNIQUE_DIR;
        if (tempDir) {
            int uniquifier = Util.nextTmpFileCounter();
            // String.valueOf keeps MessageFormat from applying locale number formatting, which in
            // some locales would render 1234 as 1,234 in the directory name.
            relativeSrcDir = MessageFormat.format(TMP_SRC_DIR, String.valueOf(uniquifier));
            relativeBinDir = MessageFormat.format(TMP_BIN_DIR, String.valueOf(uniquifier));
        }
        // A null loader falls back to the class loader of the shared BinDirManager.
        if (parentLoader == null) {
            parentLoader = BinDirManager.getManager().getClassLoader();
        }
        try {
            CGCompiler.InMemoryClassDefs classDefs = null;
            // With ONLY_SOURCE, binary generation is skipped and classDefs stays null, so the
            // file-based branch below runs.
            if (what == WhatToCompile.EVERYTHING) {
                classDefs = CGCompiler.generateBinaryClasses(this, parentLoader, relativeSrcDir, relativeBinDir);
            }
            // A non-null result means classes were produced in memory; the auxiliary data is
            // attached to them and nothing is written as aux files.
            if (classDefs != null) {
                classDefs.setAuxContent(aux);
                // just stay in memory
                long end = System.currentTimeMillis();
                compilationTimeMilliseconds.addAndGet(end - start);
                return new MemoryCompilationResults(classDefs, parentLoader);
            }
            // Reached for ONLY_SOURCE or when generateBinaryClasses returns null; aux entries are
            // written as files into the binary directory, and results are loaded from there.
            File binDir = CGCompiler.getBinDir(relativeBinDir);
            CGCompiler.generateAuxFiles(aux, binDir, what);
            long end = System.currentTimeMillis();
            // Elapsed time is added only on the two success paths; a compile that throws adds
            // nothing to the total.
            compilationTimeMilliseconds.addAndGet(end - start);
            return new FileCompilationResults(binDir, parentLoader);
        }
        catch (CompilationException e) {
            // The exception is rewrapped with its compiler output passed on to the new
            // CompilationException, keeping the original as the cause.
            throw new CompilationException(e.getCompilerOutput(), e);
        }
        catch (StreamBaseException | IOException | CompileException e) {
            // Other failures become a CompilationException carrying the original message and
            // cause, so compile exposes a single checked exception type.
            throw new CompilationException(e.getMessage(), e);
        }
    }
}
