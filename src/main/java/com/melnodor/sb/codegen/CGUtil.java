package com.melnodor.sb.codegen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.codehaus.commons.compiler.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for code generation.
 */
public final class CGUtil {

    private static final Logger _LOGGER = LoggerFactory.getLogger(CGUtil.class);

    /**
     * Generate a mangled name out of the expression, appending the expression
     * index and field index.
      */
    public static final String generateMangledName(String expr, int indexNumber, int fieldIndex) {
        String mangledExpr = AppGenUtil.mangle(expr);
        // For example, index 3 and field 1 give "_SB_" + mangled expression + "_3_1".
        return "_SB_" + mangledExpr + "_" + indexNumber + "_" + fieldIndex;
    }

    /**
     * Temporary directory created lazily on first request and shared afterwards.
     */
    private static File temporaryDirectory = null;

    public static File createTempDirectory() {
        // Uses the same lock as the shutdown hook, so creating and removing the directory never
        // overlap.
        synchronized (CGUtil.class) {
            if (temporaryDirectory == null) {
                temporaryDirectory = Util.createTempDirectory(".sb-XXXXXXXX");
                // The hook is registered once, when the directory is created, and only if the
                // property is set.
                if (CompilerProperties.getInstance().SBD.DELETE_TEMP_DIR) {
                    Shutdown.addShutdownHook(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (CGUtil.class) {
                                try {
                                    Util.removeAll(temporaryDirectory);
                                }
                                finally {
                                    // Reset even when removal throws, so a later call creates a
                                    // new directory.
                                    temporaryDirectory = null;
                                }
                            }
                        }
                    });
                }
                return temporaryDirectory;
            }
        }
        return temporaryDirectory;
    }

    public static String buildComment(Location location) {
        String comment = "";
        // Only StackFrameLocations carry comments; any other location gives an empty result.
        if (location instanceof JaninoUtil.StackFrameLocations) {
            List<String> comments = ((JaninoUtil.StackFrameLocations) location).getComments();
            StringBuilder builder = new StringBuilder();

            for (String c : comments) {
                // Each comment gets a leading space and a trailing newline; ["a", "b"] gives " a\n
                // b\n".
                builder.append(' ');
                builder.append(c);
                builder.append("\n");
            }
            comment = builder.toString();
        }
        return comment;
    }

    public static String getMD5(String seed) {
        // log a debug message when called with a null or empty seed
        if (seed == null || seed.isEmpty()) {
            _LOGGER.debug("Getting MD5 for null or empty string [ {} ]", seed);
        }
        return Util.hashToHex(seed).toLowerCase();
    }

    /**
     * Join list of strings with specified delimiter.
     *
     * @param delimiter delimeter that should be placed between two
     *                  entries in {@code entries}
     * @param entries   list of strings to be joined
     * @return concatenated list
     */
    public static String join(String delimiter, List<String> entries) {
        assert (delimiter != null);
        assert (entries != null);
        StringBuilder result = new StringBuilder();
        // The delimiter goes only between entries; ["a", "b", "c"] with "," gives "a,b,c".
        boolean addDelimiter = false;
        for (String s : entries) {
            if (addDelimiter) {
                result.append(delimiter);
            } else {
                addDelimiter = true;
            }
            result.append(s);
        }
        return result.toString();
    }

    /**
     * Join list of strings with specified delimiter
     * starting from offset and including element at index (length - 1).
     * E.g. join(" ; ", list, 1, 3) would return a string starting with
     * list.get(1), inserting " ; " between elements, and ending with
     * list.get(2)
     *
     * @param delimiter delimeter that should be placed between two
     *                  entries in {@code entries}
     * @param entries   list of strings to be joined
     * @param offset    index of the first entry to join
     * @param length    index after the last entry to join
     * @return concatenated list
     */
    public static String join(String delimiter, List<String> entries, int offset,
                              int length) {
        assert (delimiter != null);
        assert (entries != null);
        assert (offset >= 0) : offset;
        assert (offset <= length) : offset + ":" + length;
        // offset must be a valid index even when offset equals length, so with assertions on,
        // joining from an empty list fails here.
        assert (offset < entries.size()) : offset + ":" + entries;
        assert (length <= entries.size()) : length + ":" + entries;

        StringBuilder result = new StringBuilder();
        boolean addDelimiter = false;
        // length is an exclusive end index, not a count: offset 1 and length 3 join entries 1 and
        // 2.
        for (int i = offset; i < length; i++) {
            if (addDelimiter) {
                result.append(delimiter);
            } else {
                addDelimiter = true;
            }
            result.append(entries.get(i));
        }
        return result.toString();
    }

    /** Convert a possibly-nested inner class descriptor to a Java language
     * name (with dots), appending "[]" for array types.
     */
    public static String toJavaLanguageType(Class<?> clazz) {
        // int[][] gives "int[][]", and Outer$Inner gives "Outer.Inner". Any '$' in the name is
        // replaced, not only nesting separators.
        return clazz.isArray() ? toJavaLanguageType(clazz.getComponentType()) + "[]" : clazz.getName().replace('$', '.');
    }

    /**
     * Converts a fully-qualified Java classname into a filesystem-native
     * pathname with the given suffix.
     * E.g. "foo.bar.Baz" becomes "foo/bar/Baz.java" or "foo\bar\Baz.java"
     * depending on the local OS.
     */
    public static String classNameToPath(String className, String suffix) {
        // Only dots are replaced; the suffix is appended as given, so it must include its own dot.
        return className.replace('.', File.separatorChar) + suffix;
    }

    public static void pretendToThrow(Class<? extends Throwable> exception, IStmtContainer block) {
        If anIf = new If();
        // The throw never runs, but Java counts the exception as possibly thrown. The NoOptimize
        // condition keeps the branch in the generated code.
        anIf.addConditionNoOptimize(CG.literal(false)).add(new Throw(exception, CG.literal("")));
        block.add(anIf);
    }

    /**
     * Adds an "if (true)" guarded throw statement whose condition is not
     * optimized away.
     */
    public static void stealthThrow(IStmtContainer block, Class<? extends Throwable> exception, String message) {
        If anIf = new If();
        block.add(anIf);
        // A Java "if (true)" throw does not make later statements unreachable, so code may follow
        // it. The If is added to block before it is filled in.
        anIf.addConditionNoOptimize(CG.literal(true)).add(new Throw(exception, message));
    }

    public static String forceJavaIdentifier(String raw) {
        StringBuilder buf = new StringBuilder();

        if (Util.isEmpty(raw)) {
            // Null and empty input both give "_EMPTY".
            return "_EMPTY";
        }

        if (!Character.isJavaIdentifierStart(raw.charAt(0))) {
            // The first character is still handled in the loop, so "1a" becomes "_1a".
            buf.append("_");
        }

        for (char ch : raw.toCharArray()) {
            if (Character.isJavaIdentifierPart(ch)) {
                buf.append(ch);
            } else {
                // Each unusable char is written as its hex UTF-16 code; "a-b" becomes "a0x2d_b".
                buf.append("0x").append(Integer.toHexString(ch)).append("_");
            }
        }

        return buf.toString();
    }

    /**
     * Sets the code generation properties so that generated code is compiled with javac,
     * keeping sources under target/generated-data. Meant for tests and tools, not for
     * general process operations.
     */
    public static void compileWithJavac() {
        String sourceDirectory = CompilerProperties.getInstance().CODEGEN.SRC_DIR;
        // Relative to the working directory.
        String baseDirectory = Paths.get("target", "generated-data").toString();

        // An existing SRC_DIR setting is kept; only a missing one gets the default.
        if (sourceDirectory == null) {
            sourceDirectory = Paths.get(baseDirectory, "source").toString();
        }

        // make sure the base and source directories exist.
        new File(sourceDirectory).mkdirs();

        String classesDirectory = Paths.get(baseDirectory, "classes").toString();
        new File(classesDirectory).mkdirs();

        setCompilerProp("streambase.codegen.generate-bytecodes", CompilerProperties.Codegen.GenerationMethod.javac.name());
        setCompilerProp("streambase.codegen.keepsources",        Boolean.TRUE.toString());
        setCompilerProp("streambase.codegen.keepclasses",        Boolean.FALSE.toString());
        setCompilerProp("streambase.codegen.srcdir",             sourceDirectory);
        setCompilerProp("streambase.codegen.bindir",             classesDirectory);
        setCompilerProp("streambase.codegen.comment-statements", Boolean.TRUE.toString());
        setCompilerProp("streambase.codegen.unique-dir",         Boolean.FALSE.toString());
        setCompilerProp("streambase.codegen.freshsrcdir",        Boolean.TRUE.toString());
        setCompilerProp("streambase.codegen.compile-debug",      "-g");
        setCompilerProp("streambase.codegen.mangle-legibly",     Boolean.TRUE.toString());
    }

    private static void setCompilerProp(String key, String value) {
        Util.setProperty(key, value);
    }

    public static void clearArtificial() {
        Util.clearArtificialEnvironment();
    }

}
