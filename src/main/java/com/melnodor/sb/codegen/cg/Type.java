/*
 * Models a Java type by its dotted name for the code generator, with shared constants for the
 * primitives and common library types. Instances come from per-thread caches keyed by name, and
 * equality and hashing use only the name, so two instances with the same name are interchangeable
 * in maps and comparisons. Primitive constants carry a literal creator that turns a runtime value
 * into a Janino rvalue. Long generated class names in the sb and test packages are shortened with
 * a SHA-1 digest at construction, bounded by a prefix length computed once in the static
 * initializer. A type may also carry a future for its generated code, which is handed to the
 * optimization context when its components are read and awaited before its runtime class is
 * loaded.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.ClassLoadUtil;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Java type. Various constants are provided for commonly-used
 * types.
 */
public final class Type{
    public static final Type[] NO_TYPES = new Type[] {};
    /**
     * Placeholder type with an empty name and null components, so getComponents, getLastComponent
     * and getPackage cannot be used on it.
     */
    public static final Type NULL = new Type();
    /**
     * Keyed by Type, so lookups match any instance with the same name; it also holds byte[] and
     * void, so isPrimitive is true for both.
     */
    private static final Map<Type, Class<?>> _PRIMITIVE_CLASSES = new HashMap<Type, Class<?>>();
    private static final String ARRAY_SUFFIX = "[]";
    private static final String[] DOUBLE_NAME = new String[] { "Double" };
    private static final String[] FLOAT_NAME = new String[] { "Float" };
    /**
     * Longest prefix of a class name kept when it is mangled; assigned in the static initializer.
     */
    private static final int MAX_PREFIX_LENGTH;
    private static final String DIGEST_SUFFIX = "DIG_";
    private static final int CLASS_FILE_EXT_LENGTH = ".class".length();
    private static final int DIGEST_LENGTH = 40;
    public static final Logger LOGGER = LoggerFactory.getLogger(Type.class);

    /**
     * Maps the non-finite floating-point values to the names of their constants in Double and
     * Float. Boxed keys compare with equals, which treats NaN as equal to NaN, so a boxed NaN
     * still finds its entry; a Double key never equals a Float key, so each boxed class has its
     * own entries.
     */
    private static Map<Number, String> getFloatingPointValueReps(){
        Map<Number, String> map = new HashMap<Number, String>();
        map.put(Double.NaN, "NaN");
        map.put(Double.NEGATIVE_INFINITY, "NEGATIVE_INFINITY");
        map.put(Double.POSITIVE_INFINITY, "POSITIVE_INFINITY");
        map.put(Float.NaN, "NaN");
        map.put(Float.POSITIVE_INFINITY, "POSITIVE_INFINITY");
        map.put(Float.NEGATIVE_INFINITY, "NEGATIVE_INFINITY");
        map.get(Double.NaN);
        return Collections.unmodifiableMap(map);
    }

    private static final Logger _LOGGER = LoggerFactory.getLogger(Type.class);
    private static final Map<Number, String> _FLOATING_POINT_VALUE_REPS = getFloatingPointValueReps();

    /**
     * Each thread has its own name-to-Type map, so the constants below sit only in the cache of
     * the thread that initializes this class. A forName("int") on another thread therefore builds
     * a new instance without a literal creator or preset class, though it still equals INT.
     * Declared before the constants so it exists when forClass runs for them.
     */
    private static ThreadLocal<Map<String, Type>> TYPE_CACHE = new ThreadLocal<Map<String, Type>>(){
        @Override
        protected synchronized Map<String, Type> initialValue() {
            return new HashMap<String, Type>();
        }
    };

    /**
     * A non-Boolean value fails the cast with ClassCastException.
     */
    public static final Type BOOLEAN = forClass(boolean.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            return new Java.BooleanLiteral(loc, ((Boolean)value).booleanValue() ? "true" : "false");
        }
    });

    /**
     * Example: the value 5 becomes the cast (byte) 5 around an int literal.
     */
    public static final Type BYTE = forClass(byte.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            //There is no 'byte' literal kind available in Janino.
            return new Java.Cast(loc, JaninoUtil.convertType(Type.BYTE, ctxt), new Java.IntegerLiteral(loc, objectToString(value)));
        }
    });

    // Since we are creating a char literal, the quote character is always a single quote.
    public static final Type CHAR = forClass(char.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            // A null value gives a literal with empty text instead of throwing.
            return new Java.CharacterLiteral(loc, (value == null) ? "" : CG.processString("'", value.toString()));
        }
    });

    public static final Type DOUBLE = forClass(double.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            // Checked first so NaN and the infinities, which have no literal form, become field
            // reads such as Double.NaN. The lookup ignores the boxed class, so a Float infinity
            // also resolves here to the Double constant.
            String constName = _FLOATING_POINT_VALUE_REPS.get(value);
            if(constName != null){
                return new Java.FieldAccessExpression(loc, new Java.ReferenceType(loc, DOUBLE_NAME, null), constName);
            }
            // Any other value must be a Double: 1.5 gives the literal 1.5, while an Integer or
            // null reaches the exception below.
            if((value != null) && (value instanceof Double)){
                return new Java.FloatingPointLiteral(loc, objectToString(value));
            }

            throw new StreamBaseRuntimeException("Rvalue for type DOUBLE cannot be created from object \"" + value + "\" of type " + (value == null ? "null" : value.getClass()));
        }
    });

    public static final Type FLOAT = forClass(float.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            // Same lookup as DOUBLE, but the constant is read from Float.
            String constName = _FLOATING_POINT_VALUE_REPS.get(value);
            if(constName != null){
                return new Java.FieldAccessExpression(loc, new Java.ReferenceType(loc, FLOAT_NAME, null), constName);
            }
            if((value != null) && (value instanceof Float)){
                // The F suffix keeps the literal a float: 1.5f becomes 1.5F.
                return new Java.FloatingPointLiteral(loc, objectToString(value) + "F");
            }

            throw new StreamBaseRuntimeException("Rvalue for type FLOAT cannot be created from object \"" + value + "\" of type " + (value == null ? "null" : value.getClass()));
        }
    });

    public static final Type INT = forClass(int.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            // The value's toString text is used as-is, e.g. 42 gives 42.
            return new Java.IntegerLiteral(loc, objectToString(value));
        }
    });

    public static final Type LONG = forClass(long.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            // The L suffix makes the literal a long: 5 becomes 5L, which also allows values beyond
            // the int range.
            return new Java.IntegerLiteral(loc, objectToString(value) + "L");
        }
    });

    public static final Type SHORT = forClass(short.class, new IRvalueCreator(){
        @Override
        public Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value){
            //There is no 'short' literal kind available in Janino.
            return new Java.Cast(loc, JaninoUtil.convertType(Type.SHORT, ctxt), new Java.IntegerLiteral(loc, objectToString(value)));
        }
    });

    /**
     * Created without a creator, so createLiteralRValue throws for these and all constants below.
     */
    public static final Type BYTEARRAY = forClass(byte[].class);
    public static final Type VOID = forClass(void.class);

    public static final Type TIMESTAMP = forClass(Timestamp.class);

    public static final Type STRING = forClass(String.class);
    public static final Type OBJECT = forClass(Object.class);
    public static final Type CLASS = forClass(Class.class);
    public static final Type BLOB = forClass(ByteArrayView.class);
    public static final Type TUPLE = forClass(Tuple.class);
    public static final Type LIST = forClass(List.class);

    public static final Type STRING_ARRAY = forClass(String[].class);
    public static final Type OBJECT_ARRAY = forClass(Object[].class);

    /**
     * Dotted name with '$' turned into '.', mangled when the constructor's rules apply; it alone
     * decides equals and hashCode.
     */
    private final String name;
    /**
     * Names within the type, e.g. java.util.Map.Entry -> {java, util, Map, Entry}
     */
    private final List<String> components;
    /**
     * Set only for the primitive constants above; null otherwise.
     */
    private final IRvalueCreator creator;
    /**
     * Preset by forClass or filled in lazily by toClass.
     */
    private Class<?> clazz;

    /**
     * Future for generated type code, set at most once from null by setTypePromise.
     */
    private AtomicReference<Future<?>> typePromiseRef = new AtomicReference<Future<?>>(null);

    static{
        _PRIMITIVE_CLASSES.put(BOOLEAN, boolean.class);
        _PRIMITIVE_CLASSES.put(BYTE, byte.class);
        _PRIMITIVE_CLASSES.put(BYTEARRAY, byte[].class);
        _PRIMITIVE_CLASSES.put(CHAR, char.class);
        _PRIMITIVE_CLASSES.put(DOUBLE, double.class);
        _PRIMITIVE_CLASSES.put(FLOAT, float.class);
        _PRIMITIVE_CLASSES.put(INT, int.class);
        _PRIMITIVE_CLASSES.put(LONG, long.class);
        _PRIMITIVE_CLASSES.put(SHORT, short.class);
        _PRIMITIVE_CLASSES.put(VOID, void.class);

        // Splits one file-name segment budget among MAX_CLASS_NESTING nested class names. Example
        // with a limit of 255 and a nesting of 3: 255 - 120 - 12 = 123, minus 2 = 121, minus 6 for
        // .class = 115, divided by 3 = 38, minus 5 gives a prefix of 33.
        int maxClassFileNameLengthAllowed = Util.MAX_FILE_PATH_NAME_SEGMENT_LENGTH;
        //Subtract [digest length]+[digest suffix length] once per class nesting level.
        maxClassFileNameLengthAllowed = maxClassFileNameLengthAllowed - (DIGEST_LENGTH * CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING) - (DIGEST_SUFFIX.length() * CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING);
        // One character for each of the MAX_CLASS_NESTING - 1 joins between nested names.
        maxClassFileNameLengthAllowed = maxClassFileNameLengthAllowed -  (CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING -1);
        maxClassFileNameLengthAllowed = maxClassFileNameLengthAllowed - (CLASS_FILE_EXT_LENGTH);
        // Integer division, so any remainder is dropped.
        maxClassFileNameLengthAllowed = maxClassFileNameLengthAllowed / CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING;
        MAX_PREFIX_LENGTH = maxClassFileNameLengthAllowed - 5;  //Note: if this turns negative we will have a real problem!
        assert MAX_PREFIX_LENGTH > 0 : "Digesting max prefix length is too short; probably the max class nesting must be reduced (or the digesting scheme needs to be changed)";
    }

    /**
     * Types built from a name alone carry no literal creator.
     */
    private Type(String name){
        this(name, null);
    }

    private static String objectToString(Object o){ return (o == null) ? (String)null : o.toString(); }

    /**
     * Mangles the final component when every listed condition holds, then stores the name with '$'
     * turned into '.'; components is changed only by the mangling.
     */
    private Type(String name, IRvalueCreator creator){
        components = Util.splitAtDots(name);
        this.creator = creator;
        int finalComponentIndex = components.size()-1;
        String finalComponent = components.get(finalComponentIndex);

        // Array names are detected by the [] suffix and never mangled.
        boolean isArray = finalComponent.endsWith(ARRAY_SUFFIX);
        int finalComponentLength = finalComponent.length() - ((isArray)?ARRAY_SUFFIX.length():0);
        // Example with a prefix of 33: a final component of 80 characters exceeds 33 + 40 + 4 = 77
        // and is mangled, one of 77 is not. A single-component name is never mangled.
        if(finalComponentIndex != 0 //Don't process any component that isn't in the FQTN
            && !isArray //Don't deal with array types for now
            && CompilerProperties.getInstance().CODEGEN.DIGEST_TYPE_NAMES
            && (finalComponentLength > (MAX_PREFIX_LENGTH + DIGEST_LENGTH + DIGEST_SUFFIX.length())) //Don't explode short enough names
            && !finalComponent.endsWith(DIGEST_SUFFIX) //Don't re-explode
            && ( //Only mangle types in the "sb" and "test" packages
                components.get(0).equals("sb")
                || components.get(0).equals("test")
                )
        ){
            // The new component keeps the first MAX_PREFIX_LENGTH characters, then the
            // 40-character SHA-1 hex of the whole component, then DIG_; that suffix stops it being
            // mangled a second time.
            String digestName = DigestUtils.sha1Hex(finalComponent);
            assert (digestName.length() <= DIGEST_LENGTH);
            components.set(finalComponentIndex, finalComponent.substring(0, Math.min(finalComponent.length(),MAX_PREFIX_LENGTH)) + digestName + DIGEST_SUFFIX);
            String newName = Util.join(".", components);
            _LOGGER.trace("Mangling type name from {} to {}", name, newName);
            // Reassigning the parameter makes the mangled form the stored name.
            name = newName;
        }

        // Nested names written with '$' end up dotted, so a.B$C and a.B.C make equal Types.
        this.name = name.replace('$','.');
    }

    private Type(){
        name = "";
        components = null;
        creator = null;
    }

    /**
     * Probes the current thread's cache and creates and stores an instance on a miss, so repeated
     * calls on one thread return the same object. The key is the name as given, before mangling
     * and '$' replacement, so a.B$C and a.B.C are cached separately though they are equal.
     */
    public static Type forName(String name){
        //byte[], Foo[], byte[][] and all manner of nested things can appear here
        Type type = TYPE_CACHE.get().get(name);
        if(type == null){
            type = new Type(name);
            TYPE_CACHE.get().put(name, type);
        }
        return type;
    }

    /**
     * Always builds a fresh instance and leaves the cache untouched; the result still equals a
     * cached one with the same name.
     */
    public static Type forNameNonCached(String name) {
        return new Type(name);
    }

    /**
     * Joins with no separator: base java.util.Map and suffix [] give java.util.Map[].
     */
    public static Type forSuffix(Type base, String suffix) {
        final String fullName = base.getName() + suffix;
        return forName(fullName);
    }

    /**
     * Probes by Class.getName, which for byte[] is [B, while the Type is named in Java-language
     * spelling; storing under both keys lets later forClass and forName calls hit one instance. On
     * a hit the cached instance comes back unchanged, so a creator passed here is dropped.
     */
    private static Type forClass(Class<?> clazz, IRvalueCreator creator){
        assert (clazz != null);
        Type type = TYPE_CACHE.get().get(clazz.getName());
        if (type == null) {
            String typeName = CGUtil.toJavaLanguageType(clazz);
            type = new Type(typeName, creator);
            type.clazz = clazz;
            TYPE_CACHE.get().put(typeName, type);
            TYPE_CACHE.get().put(clazz.getName(), type);
        }
        return type;
    }

    /**
     * Get an instance representing the given class.
     */
    public static Type forClass(Class<?> clazz){
        return forClass(clazz, null);
    }

    /**
     * Binary numeric promotion, as defined by the Java Language Specification.
     */
    public static Type binaryNumericPromotion(Type a, Type b) {
        // Checked from widest down, so DOUBLE beats FLOAT, FLOAT beats LONG and LONG beats INT;
        // anything else, including a BYTE and SHORT pair, yields INT. Arguments are not checked
        // for being numeric.
        if (a.equals(DOUBLE) || b.equals(DOUBLE)) {
            return DOUBLE;
        }
        if (a.equals(FLOAT) || b.equals(FLOAT)) {
            return FLOAT;
        }
        if (a.equals(LONG) || b.equals(LONG)) {
            return LONG;
        }
        return INT;
    }

    public static Type unaryNumericPromotion(Type type) {
        // BYTE, SHORT and CHAR widen to INT; every other type, numeric or not, is returned
        // unchanged.
        if(type.equals(BYTE) || type.equals(SHORT) || type.equals(CHAR)) return INT;
        return type;
    }

    /**
     * Counts CHAR as numeric but not BOOLEAN, and boxed types such as Integer are not numeric
     * here.
     */
    public static boolean isNumeric(Type type) {
        return type.equals(INT) || type.equals(DOUBLE) || type.equals(LONG) || type.equals(BYTE)
                || type.equals(SHORT) || type.equals(CHAR) || type.equals(FLOAT);
    }

    /**
     * The generated name goes through forName, so it is cached and may be mangled like any other.
     */
    public static Type unique(String string) {
        return forName(CG.unique(string));
    }

    /**
     * Package and type are joined with a dot before the name is made unique.
     */
    public static Type unique(String packageName, String type) {
        return unique(packageName + "." + type);
    }

    /**
     * Create a Rvalue of this type given the literal value of 'value'.
     * <p>
     * Throws if this type has no literal creator.
     *
     * @param opCtxt
     * @param loc
     * @param value
     * @return
     */
    public Java.Rvalue createLiteralRValue(OptimizationContext opCtxt, Location loc, Object value){
        // Types from forName or forClass without a creator land here.
        if(creator == null){
            throw new RuntimeException("Cannot create RValue for type: " + name);
        }
        return creator.createRvalue(opCtxt, loc, value);
    }

    /**
     * Converts a primitive type (such as 'int') into the object version of the
     * type (such as 'Integer').
     * <p>
     * Non-primitive types return 'this'; a primitive type with no object
     * version throws.
     */
    public Type getObjectType(){
        // Compares by name, so any instance named like a primitive constant matches. byte[] maps
        // to String rather than a wrapper, and VOID counts as primitive but has no case, so it
        // reaches the exception.
        if(equals(BOOLEAN)){
            return forClass(Boolean.class);
        }else if(equals(BYTE)){
            return forClass(Byte.class);
        }else if(equals(BYTEARRAY)){
            return forClass(String.class);
        }else if(equals(CHAR)){
            return forClass(Character.class);
        }else if(equals(DOUBLE)){
            return forClass(Double.class);
        }else if(equals(FLOAT)){
            return forClass(Float.class);
        }else if(equals(INT)){
            return forClass(Integer.class);
        }else if(equals(LONG)){
            return forClass(Long.class);
        }else if(equals(SHORT)){
            return forClass(Short.class);
        }else{
            if(!isPrimitive()){
                return this;
            }else{
                throw new IllegalArgumentException(MessageFormat.format("Don''t know how to turn {0} into an object type.", this));
            }
        }
    }

    /**
     * Names within the type, e.g. java.util.Map.Entry -> {java, util, Map, Entry}
     */
    public List<String> getComponents(){
        // Returns the internal list itself, so changes made through it alter this Type's
        // components.
        return components;
    }


    public Type array(){
        // Appends [] and goes through forName: int gives int[].
        return forName(name + "[]");
    }

    public boolean isArray(){
        return name.endsWith("[]");
    }

    public String getName(){
        return name;
    }

    public Type arrayBaseType(){
        // Drops the last two characters, so int[][] becomes int[].
        if (isArray())
            return Type.forName(name.substring(0, name.length() - 2));
        else
            throw new IllegalArgumentException(MessageFormat.format("The type {0} is not an array.", this));
    }

    @Override
    public boolean equals(Object object){
        // Only the name is compared; creator, class and promise are ignored.
        return (this == object) || (object instanceof Type && name.equals(((Type)object).name));
    }

    public String getLastComponent(){
        // For java.util.Map.Entry this is Entry; after mangling it is the digested form.
        return components.get(components.size()-1);
    }

    /**
     * Returns the components of the type, registering any pending type promise with the given opCtxt.
     *
     * @param opCtxt
     * @return
     */
    public String[] getComponents(OptimizationContext opCtxt){
        // A new array on each call; when a promise is set, it is registered together with this
        // same array.
        String[] parts = components.toArray(new String[components.size()]);
        Future<?> typePromise = typePromiseRef.get();
        if(typePromise != null){
            opCtxt.registerTypePromise(typePromise, parts);
        }
        return parts;
    }

    /**
     * Get the package name, or null if the type has a single component.
     */
    public String getPackage(){
        // Single-component names such as int have no package.
        return components.size() == 1 ? null : CGUtil.join(".", components, 0, components.size() - 1);
    }


    @Override
    public int hashCode(){
        // Uses only the name, matching equals.
        return name.hashCode();
    }

    public boolean isPrimitive(){
        // Membership is by name: true for the eight primitives plus byte[] and void.
        return _PRIMITIVE_CLASSES.containsKey(this);
    }

    @Override
    public String toString(){
        return name;
    }

    public Class<?> toClass() throws ClassNotFoundException{
        // Loads once through the class loader of Type itself and caches the result; a class preset
        // by forClass skips loading.
        if(clazz == null){
            clazz = ClassLoadUtil.forName(getClass().getClassLoader(), name);
        }
        return clazz;
    }

    public Optional<Class<?>> toClassNoLoad(){
        // Never loads: empty unless forClass preset the class or toClass already loaded it.
        return Optional.ofNullable(clazz);
    }

    public void setTypePromise(Future<?> typePromise){
        assert typePromise != null : this;
        // Only the first promise is kept; a later call with a different future leaves it in place
        // and fails the assertion when assertions are enabled, while repeating the same future
        // passes.
        boolean updatedFromNull = typePromiseRef.compareAndSet(null, typePromise);
        assert updatedFromNull || (typePromiseRef.get().equals(typePromise)): this;
    }

    public Java.Atom getFullyQualifiedTypeName(OptimizationContext opCtxt){
        // Goes through getComponents(opCtxt), so a pending promise is registered as a side effect.
        return new Java.AmbiguousName(JaninoUtil.getLocation(), getComponents(opCtxt));
    }

    public Expr New(){
        return new New(this);
    }

    public Expr New(Expr... exprs){
        return new New(this, exprs);
    }

    public VarDecl VarDecl(String name, Expr value){
        return new VarDecl(this, name, value);
    }

    public VarDecl VarDecl(String name){
        return new VarDecl(this, name);
    }

    /**
     * Produces an Expr for this class's special ".class" field.
     * @return
     */
    public Expr toClassExpr(){
        // The anonymous Expr reports Class as its type and prints as the type name plus .class,
        // e.g. int.class.
        return new Expr(Class.class){
            @Override
            public String toString(){
                return Type.this + ".class";
            }

            @Override
            public void refactorStatement(RefactorContext context, Type componentType, Expr componentValue, boolean base){
                //Nothing to do
            }

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt){
                return new Java.ClassLiteral(getLocation(), JaninoUtil.convertType(Type.this, opCtxt));
            }
        };
    }


    /**
     * Return the runtime Class for this type and the given ClassLoader.  If the ClassLoader is null, the ClassLoader for the current application is used.
     * @param loader
     * @return
     * @throws ClassNotFoundException
     */
    public Class<?> getRuntimeClass(ClassLoader loader) throws ClassNotFoundException {
        // A null loader falls back to the BinDirManager class loader.
        if(loader == null){
            loader = BinDirManager.getManager().getClassLoader();
        }
        //Wait for a result if the (future) type code is running to completion in the background.
        //If the Type isn't backed by a Future, this is a no-op.
        Future<?> typePromise = typePromiseRef.get();
        if(typePromise != null){
            Util.force(typePromise);
        }
        // Loads by getName, the stored name after any mangling.
        return loader.loadClass(getName());
    }

    /**
     * Per-type strategy turning a runtime value into a Janino rvalue; implemented only by the
     * anonymous classes on the primitive constants above.
     */
    private interface IRvalueCreator{
        Java.Rvalue createRvalue(OptimizationContext ctxt, Location loc, Object value);
    }
}
