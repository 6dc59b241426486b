/*
 * Compiles a list of parsed Janino compilation units into class files, letting types declared in
 * one unit be resolved from another through a custom IClassLoader that also holds a parent class
 * loader. compile must be called first: it wraps each unit in a UnitCompiler, indexes those
 * compilers by top-level type name, then compiles them in order, collecting the class files that
 * getCompilationResults returns. The inner loader reads the same index while units compile. When a
 * unit fails, its source and that of every other unit can be written to disk for inspection before
 * the error is rethrown.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ClassLoaderIClassLoader;
import org.codehaus.janino.Descriptor;
import org.codehaus.janino.IClass;
import org.codehaus.janino.IClassLoader;
import org.codehaus.janino.Java;
import org.codehaus.janino.UnitCompiler;
import org.codehaus.janino.Unparser;
import org.codehaus.janino.util.ClassFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaninoCompiler {
    private static final Logger _LOGGER = LoggerFactory.getLogger(JaninoCompiler.class);

    /**
     * Shared by every UnitCompiler and built once in the constructor.
     */
    private final IClassLoader iClassLoader;
    /**
     * Holds resolved IClass objects by class name so repeated lookups need not search the units
     * again.
     */
    private final ArtifactCache<IClass> iClassCache =
            ArtifactCache.make("IClass", _LOGGER);

    private final List<UnitCompiler> compiledUnits = new ArrayList<>();

    /**
     * The input list as given; compile walks it in order.
     */
    private final List<Java.CompilationUnit> uncompileUnits;

    /**
     * Keyed by package plus top-level type name, for example com.x.Foo for type Foo in package
     * com.x.
     */
    private final Map<String, UnitCompiler> unitCompilersByFullyQualifiedName =
            new HashMap<>();

    /**
     * A unit with no package declaration is added once per top-level type it declares, so it may
     * appear more than once; lookups search this list in order.
     */
    private final List<UnitCompiler> unitCompilersNonQualifiedNames =
            new ArrayList<>();

    /**
     * Filled across all units in compile order.
     */
    private final List<ClassFile> classFiles = new ArrayList<>();

    /**
     * Each flag is on when COMPILE_DEBUG_FLAG contains its word, so a value of source,lines
     * enables source and line information but not variables; the property is read once when the
     * class loads.
     */
    private static final boolean _DEBUG_SOURCE =
            CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("source");
    private static final boolean _DEBUG_LINES =
            CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("lines");
    private static final boolean _DEBUG_VARIABLES =
            CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("vars");

    private class CompilerIClassLoader extends IClassLoader {
        public CompilerIClassLoader(ClassLoader parentIClassLoader) {
            // Lookups through the given class loader are wrapped in a ClassLoaderIClassLoader used
            // as the parent, and postConstruct runs once construction is done.
            super(new ClassLoaderIClassLoader(parentIClassLoader));
            super.postConstruct();
        }

        @Override
        protected IClass findIClass(String type) throws ClassNotFoundException {

            // A descriptor such as Lcom/x/Outer$Inner; becomes com.x.Outer$Inner, and cutting at
            // the first dollar sign gives the top-level name com.x.Outer.
            final String className = Descriptor.toClassName(type);
            int idx = className.indexOf('$');
            String qualifiedTopName = idx == -1 ? className : className.substring(0, idx);
            // Names under java. return null here without touching the cache or the units.
            if (className.startsWith("java.")) return null;

            // we need to ensure that the "preferred" class definition for a class is found by
            // referencing the correct compilation unit.
            // whichever class is asked for, we need to make sure that the UnitCompiler who declared the class
            // is used.
            // to do that, we examine classes by their fully qualified name if the user has provided package info,
            // otherwise looking in all declared names.
            return iClassCache.getOrCompute(() -> {
                UnitCompiler unitCompiler =
                        unitCompilersByFullyQualifiedName.get(qualifiedTopName);
                // When a packaged unit declared the top-level name, only that unit is asked; if it
                // lacks the requested class, null comes back without trying unpackaged units.
                if (unitCompiler != null) {
                    IClass res = unitCompiler.findClass(className);
                    if (res != null) {
                        // The found class is registered with this loader before being returned.
                        defineIClass(res);
                        return res;
                    }
                } else {
                    // Otherwise the first unpackaged unit that knows the class wins.
                    for (UnitCompiler uc : unitCompilersNonQualifiedNames) {
                        IClass res = uc.findClass(className);
                        if (res != null) {
                            defineIClass(res);
                            return res;
                        }
                    }
                }
                return null;
            }, className);
        }

    }


    public JaninoCompiler(List<Java.CompilationUnit> units, ClassLoader optionalParentClassLoader) {
        uncompileUnits = units;
        // Without a given parent, the thread's context class loader at construction time is used.
        iClassLoader = new CompilerIClassLoader
                    (optionalParentClassLoader != null ?
                                                        optionalParentClassLoader :
                                                        Thread.currentThread().getContextClassLoader());
    }


    public void compile() throws CompileException {
        for (Java.CompilationUnit unit : uncompileUnits) {
            // Every UnitCompiler exists before any unit compiles, so the index below covers all
            // units by the time findIClass is consulted during compileUnit.
            compiledUnits.add(new UnitCompiler(unit, iClassLoader));
        }

        // make a map of top-level type names
        compiledUnits.forEach(unitCompiler -> {
            Java.CompilationUnit cu = unitCompiler.getCompilationUnit();
            cu.packageMemberTypeDeclarations.forEach(packageMemberTypeDeclaration -> {
                if (cu.optionalPackageDeclaration != null) {
                    String name = packageMemberTypeDeclaration.getName();
                    assert unitCompilersByFullyQualifiedName.get(name) == null : name; 
                    unitCompilersByFullyQualifiedName.put(cu.optionalPackageDeclaration.packageName+"."+name, unitCompiler);
                } else {
                    unitCompilersNonQualifiedNames.add(unitCompiler);
                }
            });
        });

        for (UnitCompiler uc : compiledUnits) {
            try {
                // Units compile in list order; if a later one fails, class files from earlier
                // units remain in classFiles.
                Util.addAll(classFiles, uc.compileUnit(_DEBUG_SOURCE, _DEBUG_LINES, _DEBUG_VARIABLES));
            } catch (Throwable t) {
                // A null path means saving is turned off, so nothing is reported.
                Path path = saveCompilationError(uc, t.getLocalizedMessage());
                if (path != null) {
                    _LOGGER.warn("saved source file with compilation errors to {}", path);
                    System.err.println("Saved file with compilation errors to " + path.toAbsolutePath());
                }

                // Every other unit is also saved, marked as context only, so the failing file can
                // be read alongside the types it uses.
                for (UnitCompiler otherUC : compiledUnits) {
                    if (otherUC == uc) continue;
                    saveRelatedSource(otherUC);
                }

                // The original Throwable is rethrown, so compilation stops at the first failing
                // unit.
                throw t;
            }
        }
    }

    private void saveRelatedSource(UnitCompiler uc) {
            saveCompilationError(uc, "Root cause of compilation is from another file, this is saved only for context, see logs.");
    }

    private Path saveCompilationError(UnitCompiler uc, String cause) {
        // Nothing is written when SAVE_GENNED_CODE_ON_ERROR is off.
        if (!CompilerProperties.getInstance().CODEGEN.SAVE_GENNED_CODE_ON_ERROR) return null;

        // Units without a file name are all saved under Unknown.java and so share one path.
        String name = uc.getCompilationUnit().optionalFileName == null ? "Unknown.java" :
            uc.getCompilationUnit().optionalFileName;

        Path path = getCompilationErrorFilePath(name);

        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(path.toString()))) {
            {
                // The cause sits in a block comment at the top, so the rest of the file is just
                // the unparsed source.
                bufferedWriter.append("/*\n\n");
                bufferedWriter.append("\t");
                bufferedWriter.append(cause);
                bufferedWriter.append("\n\n*/");
            }

            Unparser unparser;
            // COMMENT_STATEMENTS chooses LocatedUnparseVisitor over the plain Unparser.
            if (CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS) {
                unparser = new LocatedUnparseVisitor(bufferedWriter);
            } else {
                unparser = new Unparser(bufferedWriter);
            }
            unparser.unparseCompilationUnit(uc.getCompilationUnit());
        } catch (IOException e) {
            // A write failure is only logged, and the path is still returned, so the file reported
            // may be partial.
            _LOGGER.warn("error saving source file {}: {}", path,  e.getLocalizedMessage());
        }
        return path;
    }

    private Path getCompilationErrorFilePath(String name) {
        Path filenamePath = Paths.get(name);

        // The directory part of the name is kept so the saved file mirrors its package path.
        String root = filenamePath.getParent() == null ? "" :
            filenamePath.getParent().toString();
        Path directory;
        // For com/x/Foo.java the file goes to GENNED_CODE_ON_ERROR_DIR/com/x/Foo.java when a
        // transaction is available, otherwise to target/GENNED_CODE_ON_ERROR_DIR/com/x/Foo.java.
        if (AbstractTransaction.transactionAvailable()) {
            directory = Paths.get(CompilerProperties.getInstance().CODEGEN.GENNED_CODE_ON_ERROR_DIR,
                                  root);
        } else {
            directory = Paths.get("target",
                                  CompilerProperties.getInstance().CODEGEN.GENNED_CODE_ON_ERROR_DIR,
                                  root);
        }

        directory.toFile().mkdirs();

        String filename = filenamePath.getFileName().toString();
        return Paths.get(directory.toString(), filename);
    }


    /**
     * Returns the list itself, which stays empty until compile has run.
     */
    public List<ClassFile> getCompilationResults() {
        return classFiles;
    }
}
