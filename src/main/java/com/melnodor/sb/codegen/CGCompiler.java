/*
 * Drives compilation of generated code and packaging of the output. generateBinaryClasses turns
 * each TopClassDecl into a Janino syntax tree, then either compiles the trees in memory with
 * Janino or writes them as source files and runs javac into a bin directory. On a Janino error the
 * trees are unparsed and compiled again from text, so the message can name a method, an operator
 * and a line. The other static methods and InMemoryClassDefs write classes and AuxData entries to
 * directories and jars, putting the manifest first and only once.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;
import org.codehaus.janino.Unparser;
import org.codehaus.janino.util.ClassFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the classes of a {@link CompilationUnit} into byte code with Janino, and writes results
 * (classes and {@link AuxData} entries) to directories and jars.
 */
public final class CGCompiler {
    private static final Logger _LOGGER = LoggerFactory.getLogger(CGCompiler.class);

    /**
     * Archive path of the manifest; the jar writers here pass it to JarOutputStream and skip it
     * among the other entries.
     */
    private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";
    /** A generated operator input method: "op_" + mangled operator name + "_" + port. */
    private static final Pattern OPERATOR_METHOD = Pattern.compile("op_(_\\w*_)_(\\d+)");
    /**
     * Matches a line that declares a method: optional modifiers, a return type token, then the
     * name (group 1) and an opening parenthesis, so 'public void op__F__0(Tuple t) {' gives
     * op__F__0. Calls such as return foo( also match, which is why where() skips lines that start
     * with return or new.
     */
    private static final Pattern METHOD_DECL = Pattern.compile("^\\s*(?:(?:public|protected|private|static|final|synchronized|abstract)\\s+)*[\\w.$<>\\[\\]]+\\s+(\\w+)\\s*\\(");

    private CGCompiler() {
    }

    /**
     * Compiles the classes of the unit in memory.
     *
     * @param cu the classes
     * @param parentLoader resolves the classes the unit uses
     * @param relativeSrcDir where sources go under the configured source directory, if one is set
     * @param relativeBinDir unused for in-memory results
     * @return the compiled classes
     * @throws CompilationException if the classes do not compile
     */
    public static InMemoryClassDefs generateBinaryClasses(CompilationUnit cu, ClassLoader parentLoader,
                                                          String relativeSrcDir, String relativeBinDir)
            throws CompilationException, CompileException, IOException {
        List<TopClassDecl> decls = cu.getTopClassDecls();
        Map<String, byte[]> classes = new LinkedHashMap<>();
        // No classes means nothing to compile; returning here also keeps decls.get(0) below from
        // failing.
        if (decls.isEmpty()) {
            return new InMemoryClassDefs(classes);
        }
        // The optimization context takes the package of the first class only.
        String pkg = decls.get(0).getType().getPackage();
        OptimizationContext opCtxt = new OptimizationContext(pkg);
        // startCompiling sees every declaration before any of them builds its syntax tree.
        opCtxt.startCompiling(decls);
        List<Java.CompilationUnit> units = new ArrayList<>();
        for (TopClassDecl decl : decls) {
            units.add(decl.createCompilationUnit(opCtxt));
        }
        // The type promises are forced only after every class has built its tree, and the
        // context's own compilation units are collected after that, to be compiled with the rest.
        opCtxt.forceAllTypePromises();
        units.addAll(opCtxt.getCompUnits());

        // In javac mode the sources go to SRC_DIR, or to a new temporary directory when it is
        // unset, and are compiled to class files; the method then returns null, since no classes
        // are held in memory.
        String srcDir = CompilerProperties.getInstance().CODEGEN.SRC_DIR;
        if (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD == CompilerProperties.Codegen.GenerationMethod.javac) {
            File src = new File(Util.isEmpty(srcDir) ? CGUtil.createTempDirectory() : new File(srcDir), relativeSrcDir);
            List<File> files = writeSources(units, src);
            compileWithJavac(files, getBinDir(relativeBinDir));
            opCtxt.doneCompiling();
            return null;
        }
        // In Janino mode sources are written only when SRC_DIR is set, which leaves a readable
        // copy of what is compiled.
        if (!Util.isEmpty(srcDir)) {
            writeSources(units, new File(srcDir, relativeSrcDir));
        }

        JaninoCompiler compiler = new JaninoCompiler(units, parentLoader);
        try {
            compiler.compile();
        } catch (CompileException e) {
            // The message is rewritten to name the failing method and line, and the original
            // exception is kept as the cause.
            throw new CompilationException(describeError(units, parentLoader, e), e);
        } finally {
            // Runs on success and on failure, so the context is always told that compilation has
            // ended.
            opCtxt.doneCompiling();
        }
        // Keys are binary names with dots, which createJar and saveToDir turn into paths;
        // insertion order follows Janino's results.
        for (ClassFile cf : compiler.getCompilationResults()) {
            classes.put(cf.getThisClassName(), cf.toByteArray());
        }
        return new InMemoryClassDefs(classes);
    }

    /**
     * The nodes that the code generator builds carry no source lines, so the error is located
     * again on the source text of the units: the message tells the class, method (and operator,
     * for an operator's input method) and the line that fails.
     */
    private static String describeError(List<Java.CompilationUnit> units, ClassLoader parentLoader, CompileException e) {
        String message = e.getMessage();
        try {
            // texts maps each file name to its source text, so a location found below can be
            // turned into a line of that text.
            Map<String, String> texts = new LinkedHashMap<>();
            List<Java.CompilationUnit> reparsed = new ArrayList<>();
            for (Java.CompilationUnit unit : units) {
                String text = unparse(unit);
                String name = unit.optionalFileName == null ? "Unknown.java" : unit.optionalFileName;
                texts.put(name, text);
                // Parsing the unparsed text gives nodes with real file names and line numbers,
                // which the generated trees lack.
                reparsed.add(new Parser(new Scanner(name, new StringReader(text))).parseCompilationUnit());
            }
            try {
                // If the reparsed units compile without error, the original message is returned
                // unchanged.
                new JaninoCompiler(reparsed, parentLoader).compile();
            } catch (CompileException located) {
                Location loc = located.getLocation();
                // A location in a file that is not among the units, or no location at all, still
                // replaces the message with the reparsed one, but without the where() lines.
                if (loc != null && texts.containsKey(loc.getFileName())) {
                    return located.getMessage() + where(texts.get(loc.getFileName()), loc.getLineNumber());
                }
                message = located.getMessage();
            }
        } catch (CompileException | IOException | RuntimeException again) {
            _LOGGER.debug("cannot locate the compilation error", again);
        }
        return message;
    }

    private static String where(String text, int line) {
        // Limit -1 keeps trailing empty strings, so the array has a slot for every line; a line
        // outside 1..lines.length adds nothing.
        String[] lines = text.split("\n", -1);
        if (line < 1 || line > lines.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = line - 1; i >= 0; i--) {
            Matcher m = METHOD_DECL.matcher(lines[i]);
            if (m.find() && !lines[i].trim().startsWith("return") && !lines[i].trim().startsWith("new ")) {
                String method = m.group(1);
                sb.append("\n in method ").append(method);
                Matcher op = OPERATOR_METHOD.matcher(method);
                // For op__Filter__0, group 1 is _Filter_ and group 2 is 0, which gives (operator
                // Filter, input port 0).
                if (op.matches()) {
                    sb.append(" (operator ").append(demangle(op.group(1))).append(", input port ")
                      .append(op.group(2)).append(')');
                }
                break;
            }
        }
        sb.append("\n line ").append(line).append(": ").append(lines[line - 1].trim());
        return sb.toString();
    }

    /**
     * Undoes {@code AppGenUtil.mangle} for names mangled illegibly (legible names come back as
     * they are, less the enclosing underscores).
     */
    static String demangle(String mangled) {
        // Only a name that both starts and ends with _ loses them; a single _ is kept as it is.
        String s = mangled.startsWith("_") && mangled.endsWith("_") && mangled.length() >= 2
                ? mangled.substring(1, mangled.length() - 1) : mangled;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Characters other than _, and a _ that ends the string, are copied unchanged.
            if (ch != '_' || i + 1 >= s.length()) {
                out.append(ch);
                continue;
            }
            // The character after _ selects the replacement: _Filter_1x_ becomes Filter_x, and
            // _a_2b_ becomes 'a b'.
            char next = s.charAt(++i);
            switch (next) {
                case '1': out.append('_'); break;
                case '2': out.append(' '); break;
                case '3': out.append('('); break;
                case '4': out.append(')'); break;
                case '5': out.append('-'); break;
                case '6': out.append(','); break;
                case '0': out.append(':'); break;
                case '7':
                    if (i + 4 < s.length()) {
                        // _7 is followed by four hex digits giving one char code, so _70041 gives
                        // A; with fewer than four characters left, nothing is appended for it.
                        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    break;
                // Any other character after _ is copied and the _ dropped.
                default: out.append(next);
            }
        }
        return out.toString();
    }

    static String unparse(Java.CompilationUnit unit) {
        StringWriter w = new StringWriter();
        // COMMENT_STATEMENTS chooses between the two visitors; the chosen one writes into w.
        Unparser u = CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS
                ? new LocatedUnparseVisitor(w) : new UnparseVisitor(w);
        u.unparseCompilationUnit(unit);
        // Closed before w is read, so everything the unparser buffered has been written out.
        u.close();
        return w.toString();
    }

    private static List<File> writeSources(List<Java.CompilationUnit> units, File dir) throws IOException {
        List<File> files = new ArrayList<>();
        for (Java.CompilationUnit unit : units) {
            // Units with no file name are skipped, so they are neither written nor passed to
            // javac.
            if (unit.optionalFileName == null) {
                continue;
            }
            File f = new File(dir, unit.optionalFileName);
            f.getParentFile().mkdirs();
            // Written as UTF-8, matching the -encoding option passed to javac.
            Files.write(f.toPath(), unparse(unit).getBytes("UTF-8"));
            files.add(f);
        }
        return files;
    }

    /**
     * Compiles the written sources with the platform compiler into binDir, against the class path
     * of the process and the classes the bin dir manager has compiled.
     */
    private static void compileWithJavac(List<File> sources, File binDir) throws CompilationException {
        javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler gives null when the runtime ships no compiler.
        if (javac == null) {
            throw new CompilationException("No Java compiler available to compile generated code");
        }
        String classPath = System.getProperty("java.class.path") + File.pathSeparator
                + com.melnodor.sb.appgen.BinDirManager.getManager().getCacheDir();
        List<String> args = new ArrayList<>(java.util.Arrays.asList("-nowarn", "-encoding", "UTF-8", "-d",
                binDir.getPath(), "-cp", classPath));
        for (File f : sources) {
            args.add(f.getPath());
        }
        java.io.ByteArrayOutputStream messages = new java.io.ByteArrayOutputStream();
        // Standard output and error both go into messages; a nonzero exit code turns the collected
        // text into the exception message.
        int rc = javac.run(null, messages, messages, args.toArray(new String[args.size()]));
        if (rc != 0) {
            throw new CompilationException(messages.toString());
        }
    }

    /**
     * @return the directory for classes and aux files: relativeBinDir under the configured bin
     *     directory, or under a new temporary directory; made if missing
     */
    public static File getBinDir(String relativeBinDir) {
        String base = CompilerProperties.getInstance().CODEGEN.BIN_DIR;
        // Without BIN_DIR each call makes a fresh temporary base, so two calls give different
        // directories.
        File dir = Util.isEmpty(base) ? new File(CGUtil.createTempDirectory(), relativeBinDir)
                : new File(base, relativeBinDir);
        dir.mkdirs();
        return dir;
    }

    /** Writes each aux entry to its path under binDir. */
    public static void generateAuxFiles(Map<String, AuxData> aux, File binDir, CompilationUnit.WhatToCompile what)
            throws IOException {
        // Each entry lands at its archive path under binDir, overwriting a file already there.
        for (AuxData a : aux.values()) {
            a.writeToDir(binDir);
        }
    }

    /** Packs the contents of binDir into a jar, its manifest first. */
    public static void createJar(File binDir, File jarFile) throws StreamBaseException {
        File manifestFile = new File(binDir, MANIFEST_NAME);
        try {
            Manifest manifest = null;
            // A manifest is read only if binDir has one; otherwise the jar is written without a
            // manifest.
            if (manifestFile.isFile()) {
                try (InputStream in = new FileInputStream(manifestFile)) {
                    manifest = new Manifest(in);
                }
            }
            if (jarFile.getParentFile() != null) {
                jarFile.getParentFile().mkdirs();
            }
            // Passing the manifest to JarOutputStream writes it as the first entry; addDir skips
            // the file so the same entry is not added twice, which the jar stream would reject.
            try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(jarFile))
                    : new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
                addDir(out, binDir, "", manifestFile);
            }
        } catch (IOException e) {
            throw new StreamBaseException("Unable to create jar " + jarFile + " from " + binDir + ": " + e.getMessage(), e);
        }
    }

    private static void addDir(JarOutputStream out, File dir, String prefix, File skip) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-directory or on an I/O error, and that directory is then
        // skipped silently.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.equals(skip)) {
                continue;
            }
            // Entry names are built with / whatever the platform separator, so
            // binDir/META-INF/x.txt becomes META-INF/x.txt; directories get no entry of their own.
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                addDir(out, f, name + "/", skip);
            } else {
                out.putNextEntry(new JarEntry(name));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Compiled classes (binary name to class file bytes) and aux entries held in memory.
     */
    public static class InMemoryClassDefs {
        /**
         * Kept as passed in, not copied; getClasses exposes it read-only.
         */
        private final Map<String, byte[]> classes;
        /**
         * Empty until setAuxContent, which copies the given map and keeps its order.
         */
        private Map<String, AuxData> aux = Collections.emptyMap();

        InMemoryClassDefs(Map<String, byte[]> classes) {
            this.classes = classes;
        }

        public void setAuxContent(Map<String, AuxData> aux) {
            this.aux = new LinkedHashMap<>(aux);
        }

        public Map<String, byte[]> getClasses() {
            return Collections.unmodifiableMap(classes);
        }

        public Map<String, AuxData> getAuxContent() {
            return Collections.unmodifiableMap(aux);
        }

        /**
         * @return a new loader of these classes and aux entries under the parent
         */
        public JarClassLoader newClassLoader(ClassLoader parent) {
            // Each call builds a separate loader, so classes loaded through two loaders are
            // distinct Class objects.
            JarClassLoader loader = new JarClassLoader(parent, "in-memory classes");
            loader.addToClassPath(classes, aux);
            return loader;
        }

        /**
         * @return the manifest among the aux entries, an empty one if there is none
         */
        public Manifest getManifest() throws IOException {
            // The manifest is parsed anew on each call from the entry stored under
            // META-INF/MANIFEST.MF.
            AuxData m = aux.get(MANIFEST_NAME);
            if (m == null) {
                return new Manifest();
            }
            try (InputStream in = m.getContentStream()) {
                return new Manifest(in);
            }
        }

        public CompilationInfo getCompilationInfo() {
            try {
                return new CompilationInfo(getManifest(), null);
            } catch (IOException e) {
                // Manifest read errors become unchecked here, since the method declares no checked
                // exception.
                throw new IllegalStateException(e);
            }
        }

        /** Writes the classes and aux entries into a jar, the manifest first. */
        public void createJar(File jarFile) throws IOException {
            if (jarFile.getParentFile() != null) {
                jarFile.getParentFile().mkdirs();
            }
            // The resources close in reverse order: the jar stream first, which finishes the
            // archive, then the file.
            try (OutputStream fo = new FileOutputStream(jarFile);
                 JarOutputStream out = new JarOutputStream(fo, getManifest())) {
                for (Map.Entry<String, byte[]> e : classes.entrySet()) {
                    // Binary name to path, so a.b.C$D becomes a/b/C$D.class.
                    out.putNextEntry(new JarEntry(e.getKey().replace('.', '/') + ".class"));
                    out.write(e.getValue());
                    out.closeEntry();
                }
                for (AuxData a : aux.values()) {
                    // The manifest already went in through the constructor, so writing it again
                    // would duplicate the entry.
                    if (a.getName().equals(MANIFEST_NAME)) {
                        continue;
                    }
                    out.putNextEntry(new JarEntry(a.getName()));
                    a.writeTo(out);
                    out.closeEntry();
                }
            }
        }

        /** Writes the class files and aux entries under dir. */
        public void saveToDir(File dir) throws IOException {
            for (Map.Entry<String, byte[]> e : classes.entrySet()) {
                // Same mapping with the platform separator; REPLACE_EXISTING lets a second save
                // over the same directory succeed.
                File f = new File(dir, e.getKey().replace('.', File.separatorChar) + ".class");
                f.getParentFile().mkdirs();
                Files.copy(new ByteArrayInputStream(e.getValue()), f.toPath(),
                           java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            for (AuxData a : aux.values()) {
                a.writeToDir(dir);
            }
        }
    }
}
