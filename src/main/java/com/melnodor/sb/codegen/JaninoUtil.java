/*
 * Helpers that turn the code generator's own types, modifiers, expressions and parameter
 * declarations into Janino AST nodes, and that stamp each node with a Location. When the
 * statement-comment setting is on, getLocation captures the current call stack, skips leading
 * frames whose class matches the ignore pattern or carries SkipForCodeGenComments (on the class,
 * an enclosing class or a public method of that name), and keeps up to the configured number of
 * frames. LocatedUnparseVisitor later prints those frames above the generated source. Ignore
 * decisions are cached per class and method name in a map shared by all threads. The type-building
 * methods call getLocation themselves, so each node records the stack of the code that asked for
 * it.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.Mod;

/**
 * Janino specific util functionality.
 */
public final class JaninoUtil {

    /**
     * Read once at class load: whether nodes get stack-frame locations, how many frames to keep (0
     * keeps the whole stack), and a regular expression of class names whose frames are skipped.
     */
    private static final boolean _GENERATE_COMMENTS = CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS;
    private static final int _COMMENT_STATEMENTS_DEPTH = CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS_DEPTH;
    private static final Pattern IGNORE_FILE = Pattern.compile(CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS_IGNORE_PATTERN);
    /**
     * Shared location for every node when comments are off; its line number of -1 is what makes
     * LocatedUnparseVisitor print nothing for it.
     */
    private static final Location UNKNOWN_LOCATION = new Location("Unknown", -1, -1);
    private static final Map<Type,Java.Primitive> cgToJaninoTypes = createCGTypeToJaninoTypeMap();

    /**
     * JVM class-file access flags that java.lang.reflect.Modifier has no public test for;
     * convertModifiers maps each one to its Janino Mod flag.
     */
    private static final int JAVA_BRIDGE = 0x40; // 64
    private static final int JAVA_VARARGS = 0x80; // 128
    private static final int JAVA_ANNOTATION = 0x2000; // 8192
    private static final int JAVA_ENUM = 0x4000; // 16384
    
    /**
     * Counter behind makeUniqueVariable; being atomic, concurrent callers never receive the same
     * suffix, and it is never reset.
     */
    private static AtomicLong id = new AtomicLong(0);
    /**
     * Class whose static wrap method wrapPrimitives calls on each value.
     */
    private static Type PRIMITIVE_WRAPPER = Type.forClass(EvalUtil.class);

    private JaninoUtil() {
        // Private constructor to prevent instantiation
    }
    
    /**
     * Only the primitive types listed here become Janino primitives; a primitive Type missing from
     * the map falls through convertType to the array and reference cases.
     */
    private static Map<Type,Java.Primitive> createCGTypeToJaninoTypeMap() {
        Map<Type,Java.Primitive> ret = new HashMap<>();
        ret.put(Type.BOOLEAN, Java.Primitive.BOOLEAN);
        ret.put(Type.BYTE,    Java.Primitive.BYTE);
        ret.put(Type.CHAR,    Java.Primitive.CHAR);
        ret.put(Type.SHORT,   Java.Primitive.SHORT);
        ret.put(Type.INT,     Java.Primitive.INT);
        ret.put(Type.LONG,    Java.Primitive.LONG);
        ret.put(Type.FLOAT,   Java.Primitive.FLOAT);
        ret.put(Type.DOUBLE,  Java.Primitive.DOUBLE);
        ret.put(Type.VOID,    Java.Primitive.VOID);
        return ret;
    }

    @Deprecated
    public static String makeUniqueVariable(String prefix) {
        // Prefix plus the shared counter, so the first call with "tmp" gives "tmp_v1" and the next
        // call "tmp_v2", whatever prefix either call used.
        return prefix + "_v" + id.incrementAndGet();
    }
    
    /**
     * Modifiers without annotations; the flags go through convertModifiers, so any access level
     * turns public.
     */
    public static Java.Modifiers convertModifiersAndAnotations(int mod) {
        return new Java.Modifiers(convertModifiers(mod));
    }

    public static Java.Modifiers convertModifiersAndAnotations(int mod, List<Type> annos, OptimizationContext opCtxt, Location loc) {
        return new Java.Modifiers(convertModifiers(mod), makeJaninoAnnotations(annos, opCtxt, loc));
    }

    private static Java.Annotation[] makeJaninoAnnotations(List<Type> annos, OptimizationContext opCtxt, Location loc) {
        // A null list yields a null annotation array, not an empty one.
        if (annos == null) {
            return null;
        }
        Java.Annotation[] ret = new Java.Annotation[annos.size()];
        int i = 0;
        for (Type type: annos) {    
            Java.ReferenceType annoType = (Java.ReferenceType)convertType(type, opCtxt);
            opCtxt.addImport(new Java.CompilationUnit.SingleTypeImportDeclaration(loc, annoType.identifiers));
            ret[i] = new Java.MarkerAnnotation(new Java.ReferenceType(annoType.getLocation(), new String[] {annoType.identifiers[annoType.identifiers.length - 1]}, null));
            i++;
        }
        return ret;
    }

    public static boolean isVarargs(int mod) {
        // For a field's modifiers this is the transient bit instead.
        return (mod & JAVA_VARARGS) != 0;
    }
    
    /**
     * Sets each Janino flag whose reflection counterpart is present in mod; bits not tested here
     * are dropped. Example: Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL gives Mod.STATIC |
     * Mod.FINAL with public access.
     */
    public static short convertModifiers(int mod) {
        short res = 0;
        
        // Things that we don't support
        // Mod.DEFAULT 
        // Mod.STATICPRIVATE 
        // Mod.STATICPROTECTED
        if (Modifier.isAbstract(mod)) {
            res |= Mod.ABSTRACT;
        }
        if (Modifier.isFinal(mod)) {
            res |= Mod.FINAL;
        }
        if (Modifier.isInterface(mod)) {
            res |= Mod.INTERFACE;
        }
        if (Modifier.isNative(mod)) {
            res |= Mod.NATIVE;
        }
        if (Modifier.isStatic(mod)) {
            res |= Mod.STATIC;
        }
        if (Modifier.isStrict(mod)) {
            res |= Mod.STRICTFP;
        }
        if (Modifier.isSynchronized(mod)) {
            res |= Mod.SYNCHRONIZED;
        }
        if (Modifier.isTransient(mod)) {
            res |= Mod.TRANSIENT;
        }
        if (Modifier.isVolatile(mod)) {
            res |= Mod.VOLATILE;
        }
        // Every access level becomes public, so that generated classes can reach each other's
        // members.
        if (Modifier.isPrivate(mod)) {
            // changeAccess replaces the access bits rather than adding one; a mod with none of the
            // three access bits leaves no access flag set at all.
            res = Mod.changeAccess(res, Mod.PUBLIC);
        }
        if (Modifier.isProtected(mod)) {
            res = Mod.changeAccess(res, Mod.PUBLIC);
        }
        if (Modifier.isPublic(mod)) {
            res = Mod.changeAccess(res, Mod.PUBLIC);
        }
        if ((mod & JAVA_BRIDGE) != 0) {
            res |= Mod.BRIDGE;
        }
        if ((mod & JAVA_VARARGS) != 0) {
            res |= Mod.VARARGS;
        }
        if ((mod & JAVA_ANNOTATION) != 0) {
            res |= Mod.ANNOTATION;
        }
        if ((mod & JAVA_ENUM) != 0) {
            res |= Mod.ENUM;
        }
        return res;
    }

    /**
     * Primitives map through cgToJaninoTypes, arrays recurse on their element type (int[][]
     * becomes an ArrayType of an ArrayType of int), and everything else becomes a reference type
     * named by the components the context supplies. The primitive and reference nodes take
     * getLocation(), so with comments on they record the stack of this call.
     */
    public static Java.Type convertType(Type type, OptimizationContext opCtxt) {
        if(type.isPrimitive()) {
            Java.Primitive primitive = cgToJaninoTypes.get(type);
            if (primitive != null) {
                return new Java.PrimitiveType(getLocation(), primitive);
            }
        }

        if(type.isArray()) {
            return new Java.ArrayType(convertType(type.arrayBaseType(), opCtxt));
        }

        return new Java.ReferenceType(getLocation(), type.getComponents(opCtxt), null);
        
    }

    /**
     * Reference type holding only the final name component, for referring to a type by its simple
     * name; the context must return at least one component.
     */
    public static Java.Type getLastComponent(Type type, OptimizationContext opCtxt) {
        String[] comps = type.getComponents(opCtxt);
        return new Java.ReferenceType(getLocation(), new String[] { comps[comps.length - 1]}, null);
    }

    /**
     * Result order follows the collection's iteration order.
     */
    public static Java.Type[] convertTypes(Collection<Type> types, OptimizationContext opCtxt) {
        Java.Type[] res = new Java.Type[types.size()];
        int i = 0;
        for(Type type : types) {
            res[i++] = convertType(type, opCtxt);
        }
        return res;
    }

    /**
     * Each declaration builds its own parameter; isVarargs is passed through unchanged, so the
     * caller decides whether the last parameter is variadic.
     */
    public static Java.FunctionDeclarator.FormalParameters convertToFormalParameters(Location location, VarDecl[] decls, OptimizationContext opCtxt, boolean isVarargs) {
        Java.FunctionDeclarator.FormalParameter[] params = new Java.FunctionDeclarator.FormalParameter[decls.length];
        for(int i = 0; i < decls.length; i++) {
            params[i] = decls[i].getParameterDeclarator(opCtxt);
        }
        return new Java.FunctionDeclarator.FormalParameters(location, params, isVarargs);
    }

    /**
     * An array holding just null gives an empty result, as does an empty input. Any other null
     * element trips the assertion when assertions are enabled.
     */
    public static Java.Rvalue[] convertToRvalues(Expr[] exprs, OptimizationContext opCtxt) throws CompileException {
        // Handle the funny "no args" case first
        if(exprs.length == 1 && exprs[0] == null) {
            return new Java.Rvalue[0];
        }
        Java.Rvalue[] res = new Java.Rvalue[exprs.length];
        for(int i = 0; i < res.length; i++) {
            assert exprs[i] != null : Msg.format("expr[{0}] of {1} exprs is null", i, exprs.length);
            res[i] = exprs[i].createRValue(opCtxt);
        }
        return res;
    }

    /**
     * Builds new T[] { values... }; the type must be an array so that convertType returns an
     * ArrayType, otherwise the cast fails.
     */
    public static Java.NewInitializedArray convertToInitializedArray(Location location, OptimizationContext ctxt, Type type, Java.Rvalue[] values) {
        assert(type.isArray());
        return new Java.NewInitializedArray(location, (Java.ArrayType)convertType(type, ctxt), new Java.ArrayInitializer(location, values));
    }
    
    /**
     * Replaces each value v with the call EvalUtil.wrap(v), naming the class by its full
     * components; a literal null stays bare, and every other value is wrapped whatever its type.
     */
    public static Java.Rvalue[] wrapPrimitives(Java.Rvalue[] values, OptimizationContext opCtxt) {
        Java.Rvalue[] res = new Java.Rvalue[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Java.NullLiteral) {
                res[i] = values[i];
            } else {
                res[i] = new Java.MethodInvocation(
                        values[i].getLocation(),
                        new Java.AmbiguousName(values[i].getLocation(),
                        		PRIMITIVE_WRAPPER.getComponents(opCtxt)),
                        "wrap",
                        new Java.Rvalue[] { values[i] });
            }
        }
        return res;
    }

    private static StackTraceElement[] getSourceElements() {
        // frames[0] is this method itself; later entries are its callers, ending at the thread's
        // entry point.
        StackTraceElement[] frames = new Throwable().getStackTrace();

        // Find the first frame that is not ignored
        int startLocation = frames.length - 1;
        // If every frame is ignored, startLocation keeps its default, so with a nonzero depth only
        // the last, outermost frame is reported.
        for (int pos = 0; pos < frames.length; pos++) {
            String clazzName = frames[pos].getClassName();
            String methodName = frames[pos].getMethodName();
            if (!new FrameLocation(clazzName, methodName).isIgnored()) {
                startLocation = pos;
                break;
            }
        }

        // If we're outputting location lines for all frames, then we're done
        if (_COMMENT_STATEMENTS_DEPTH == 0) {
            // Depth 0 returns the entire stack, ignored frames included.
            return frames;
        }
        // Otherwise, keep at most N frames, starting at the first frame that is not ignored.
        int top = Math.min(startLocation + _COMMENT_STATEMENTS_DEPTH, frames.length);
        // Example: 20 frames, first unignored at 3, depth 5 keeps frames 3 to 7; with the first
        // unignored at 18, only 18 and 19 remain.
        return Arrays.copyOfRange(frames, startLocation, top);
    }

    /**
     * With comments on, every call walks and filters the full stack; with them off it allocates
     * nothing and all nodes share one instance.
     */
    public static Location getLocation() {
        if (!_GENERATE_COMMENTS) {
            return UNKNOWN_LOCATION;
        }
        return new StackFrameLocations(getSourceElements());
    }

    /**
     * Location whose file and line are those of the first kept frame, carrying the kept frames
     * plus free-text comments that LocatedUnparseVisitor prints before the node.
     */
    public static class StackFrameLocations extends Location {

        private static final long serialVersionUID = -2143109421180990586L;
        private final StackTraceElement[] stackFrames;
        private final List<String> comments;

        public StackFrameLocations(StackTraceElement[] frames) {
            // The line number is narrowed to short before being passed on; frames must hold at
            // least one element.
            super(frames[0].getFileName(), (short) frames[0].getLineNumber(), 0);
            this.stackFrames = frames;
            this.comments = new LinkedList<>();
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public StackTraceElement[] getStackFrames() {
            return stackFrames;
        }

        public List<String> getComments() {
            return comments;
        }

        /**
         * Comments accumulate in insertion order and are printed in that order.
         */
        public void addComment(String comment) {
            comments.add(comment);
        }
    }

    /**
     * Cache key for the ignore decision of a class and method name; line numbers are not part of
     * it, so every frame of one method shares one answer.
     */
    private static class FrameLocation {

        /**
         * Shared by all threads and never cleared within this class, so each distinct class and
         * method pair is normally examined once.
         */
        private static final ConcurrentMap<FrameLocation, Boolean> CHECKED_LOCATIONS = new ConcurrentHashMap<>();

        private final String className;
        private final String methodName;

        private FrameLocation(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        Boolean isIgnored() {
            if (CHECKED_LOCATIONS.containsKey(this)) {
                return CHECKED_LOCATIONS.get(this);
            }

            // Concurrent callers may check the same frame more than once; the first stored result is kept
            final Boolean shouldIgnore = shouldIgnore();
            CHECKED_LOCATIONS.putIfAbsent(this, shouldIgnore);
            return shouldIgnore;
        }

        /**
         * A frame is ignored if its class name matches the ignore pattern, if its class or any
         * class enclosing it carries SkipForCodeGenComments, or if any public method with that
         * name, inherited or overloaded, carries it.
         */
        private Boolean shouldIgnore() {
            // If we match the pre-defined pattern, succeed fast without reflection!
            if (IGNORE_FILE.matcher(className).matches()) {
                return true;
            }

            // Otherwise, look up the class and method for this frame location.
            try {
                // Class.forName resolves through the loader that defined this code and initializes
                // the class if needed; names it cannot find end in the catch below.
                Class<?> clazz = Class.forName(className);

                // Walk up the enclosing classes, checking for the SkipForCodeGenComments annotation
                boolean skipFrame = false;
                // Annotating an outer class therefore hides the frames of all its nested classes.
                for (Class<?> enclosing = clazz; enclosing != null; enclosing = enclosing.getEnclosingClass()) {
                    if (enclosing.isAnnotationPresent(SkipForCodeGenComments.class)) {
                        skipFrame = true;
                        break;
                    }
                }
                if (skipFrame) {
                    return true;
                }

                // Check the public methods with the frame's method name for the
                // SkipForCodeGenComments annotation
                Method[] methods = clazz.getMethods();
                // getMethods lists only public methods, so the annotation on a private or
                // protected method has no effect here.
                for (Method method : methods) {
                    if (method.getName().equals(methodName)) {
                        if (method.isAnnotationPresent(SkipForCodeGenComments.class)) {
                            return true;
                        }
                    }
                }
            } catch (ClassNotFoundException ex) {
                // Frames of classes that can't be found are not ignored
                return false;
            }
            return false;
        }

        /**
         * Equality and hashing on class and method name alone are what let CHECKED_LOCATIONS find
         * an earlier answer for a freshly built FrameLocation.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FrameLocation)) {
                return false;
            }
            FrameLocation that = (FrameLocation) other;
            return Objects.equals(this.className, that.className)
                    && Objects.equals(this.methodName, that.methodName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, methodName);
        }
    }
}
