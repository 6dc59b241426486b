/*
 * Generates the Java code that reads, writes, converts, compares, hashes, prints and serializes
 * list values, and keeps one shared instance per element type in a concurrent map. A list value is
 * reached only through componentRef(i), which yields the i-th array, and an element is the same
 * index taken in every array. Most generators declare a length variable, open a loop with
 * createElementLoop, and hand each element to the element type's own generator inside that loop.
 * The arrays of one list are always all null together or all allocated at one length, and the null
 * test and the length both rely on this by reading only the first array.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of lists of one element type. A list is held as one Java array per component of the
 * element type (a list of int as an int[] of values and a boolean[] of null flags, a list of
 * tuples as the arrays of the tuples' components side by side). A null list has a null first
 * array; the length of the list is the length of the arrays.
 */
public class CListType extends CParameterizedRepType {

    /**
     * Keyed by the element type's equals and hashCode, so equal element types share one list type;
     * forType may be called from several threads.
     */
    private static final Map<CType, CListType> TYPES = new ConcurrentHashMap<CType, CListType>();

    /**
     * Static initializers run in source order, so this line has to stay below TYPES; above it,
     * forType would read a null map.
     */
    public static final CListType LONG_LIST = forType(CType.LONG);

    private final CType elementType;

    protected CListType(CType elementType) {
        // elementType is assigned only after the super call, so it is still null while the
        // superclass constructor runs.
        super(List.class, DataType.LIST, arrayClasses(elementType));
        this.elementType = elementType;
    }

    /** The arrays of the element's components; one boolean[] for elements without components. */
    private static Class<?>[] arrayClasses(CType elementType) {
        Class<?>[] c = elementType.getClasses();
        // An element type with no component classes still gets a boolean[], so that a null list
        // can be marked and the length can be read from the first array.
        if (c.length == 0) {
            return new Class<?>[] { boolean[].class };
        }
        Class<?>[] ret = new Class<?>[c.length];
        for (int i = 0; i < c.length; i++) {
            // A zero-length array of the component class is created only to get its class, for
            // example int to int[]; the array itself is discarded.
            ret[i] = Array.newInstance(c[i], 0).getClass();
        }
        return ret;
    }

    /** The list type of the element type. */
    public static CListType forType(CType elementType) {
        // If two threads miss at the same time, both construct an instance but putIfAbsent stores
        // only the first, and both return the stored one.
        CListType t = TYPES.get(elementType);
        if (t == null) {
            t = new CListType(elementType);
            CListType old = TYPES.putIfAbsent(elementType, t);
            if (old != null) {
                t = old;
            }
        }
        return t;
    }

    public CType getElementType() {
        return elementType;
    }

    /** A list of another element type is converted element by element. */
    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
        // Null values, non-list sources and the same list type go to the superclass. Otherwise the
        // runtime value is treated as a java.util.List and a new ArrayList is built, with each
        // element coerced from the source element type.
        if (value == null || !(valueType instanceof CListType) || valueType.equals(this)) {
            return super.coerceDynamically(value, valueType, loc);
        }
        CType from = ((CListType) valueType).getElementType();
        List<Object> ret = new ArrayList<Object>();
        for (Object e : (List<?>) value) {
            ret.add(elementType.coerceDynamically(e, from, loc));
        }
        return ret;
    }

    /** Variables of a list type are plain lists of its element type. */
    @Override
    public CListType getDeclType() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // Equality looks only at the element type, and hashCode also mixes in only the element
        // type, so the two stay consistent.
        return other instanceof CListType && ((CListType) other).getElementType().equals(elementType);
    }

    @Override
    public int hashCode() {
        return 31 * elementType.hashCode() + DataType.LIST.hashCode();
    }

    @Override
    public String toString() {
        return "list(" + elementType + ")";
    }

    @Override
    public String getClassName(int i) {
        return "list" + i;
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        CompleteDataType e = elementType.createCompleteDataType();
        // There is no complete list type when the element type has none.
        return e == null ? null : CompleteDataType.forList(e);
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.ListEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getListEvalCache";
    }

    private boolean elementless() {
        return elementType.getClassCount() == 0;
    }

    @Override
    public CValue createNullValue() {
        // Each component is a null cast to its own array class, for example (int[]) null, so that
        // the generated expression has a definite array type.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                return CG.Null.cast(CListType.this.getClass(i));
            }
        };
    }

    @Override
    public CValue zero() {
        // The zero of a list type is the null list, not an empty list.
        return createNullValue();
    }

    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // Every array gets a typed null, not just the first one, which keeps the all-null-together
        // rule.
        for (int i = 0; i < value.getDeclCount(); i++) {
            block.add(value.assign(i, CG.Null.cast(getClass(i))));
        }
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        // Array variables need no setup beyond being null, so this does the same as setNull.
        setNull(block, value);
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        // Only the first array is tested; this is sound because setNull and generateNewArrays
        // always set all arrays together.
        return decl.componentRef(0).isNull();
    }

    /** The number of elements of the (non-null) list. */
    public Expr getLength(CValue list) {
        // The first array's length stands for the list length because generateNewArrays gives all
        // arrays the same length.
        return list.componentRef(0).field("length");
    }

    /** Declares an int holding the length of the (non-null) list. */
    public VarDecl createLengthInElementsDecl(CValue list, IStmtContainer block) {
        // The length is read once into a fresh variable; CG.unique keeps names apart when several
        // lists are handled in one generated method.
        VarDecl len = new VarDecl(Type.INT, CG.unique("listLength"), getLength(list));
        block.add(len);
        return len;
    }

    /** A negative index counts from the end: -1 is the last element. */
    public Expr normalizeIndex(CValue list, Expr index) {
        // With length 5, -1 becomes 4 and -6 becomes -1, which stays out of range for checkBounds.
        // The index expression appears twice in the generated code, so pass a variable reference.
        return Op.TERNARY(Op.LT(index, CG.literal(0)), Op.ADD(index, getLength(list)), index);
    }

    /**
     * Adds to ifStmt a branch throwing an EvalException when the normalized index is outside the
     * list (or above its length, when that is allowed, as for an insert at the end).
     */
    public void checkBounds(If ifStmt, CValue list, VarDecl normalizedIndex, Expr index, boolean allowEqualLength) {
        // With length 3 and normalized index 3, a read throws because 3 >= 3, while an insert with
        // allowEqualLength passes because 3 > 3 is false. The message shows the index as given,
        // not the normalized one.
        Expr tooBig = allowEqualLength ? Op.GT(normalizedIndex, getLength(list)) : Op.GTE(normalizedIndex, getLength(list));
        ifStmt.addCondition(Op.OR(Op.LT(normalizedIndex, CG.literal(0)), tooBig))
                .add(new Throw(EvalException.class, "list index {0} out of range for a list of length {1}",
                        index, getLength(list)));
    }

    /** Adds a loop of index from 0 to length (exclusive) to the container and returns it. */
    public static For createElementLoop(VarDecl index, Expr length, IStmtContainer block) {
        // The loop only assigns 0 to index; the caller must already have added the declaration of
        // index.
        For loop = new For(index.assign(CG.literal(0)), Op.LT(index, length), new Op.PreIncr(index));
        block.add(loop);
        return loop;
    }

    /** Assigns new arrays for length elements to the list variable. */
    public void generateNewArrays(CLValue decl, Expr length, IStmtContainer block) {
        for (int i = 0; i < getClassCount(); i++) {
            // getComponentType turns each array class back into its element class, for example
            // long[] to long. The length expression is repeated once per array, so callers pass a
            // variable.
            block.add(decl.assign(i, new NewArray(Type.forClass(getClass(i).getComponentType()), length)));
        }
    }

    /** The element at index of the (non-null) list. */
    public CValue getElementValue(final CValue list, final Expr index) {
        // An element with no components has nothing to read; the element is the element type's
        // null value even though the list holds a boolean[].
        if (elementless()) {
            return elementType.createNullValue();
        }
        return new CValue(list.getLocation(), elementType) {
            @Override
            public Expr componentRef(int i) {
                // Component i of the element is the same index in array i; for example, component
                // 1 of a tuple element is list.componentRef(1)[index].
                return list.componentRef(i).arrayElement(index);
            }

            @Override
            protected String getStringRepImpl() {
                return list.getStringRep() + "[" + index + "]";
            }
        };
    }

    /** The element at index of the (non-null) list, to assign to. */
    public CLValue getElementLValue(final CValue list, final Expr index) {
        return new ElementLValue(list, index);
    }

    /**
     * A writable view of one element: assigning component i writes array i at the index. The list
     * itself is not checked for null here.
     */
    private final class ElementLValue extends CLValue {
        private final CValue list;
        private final Expr index;

        ElementLValue(CValue list, Expr index) {
            super(list.getLocation(), elementType);
            this.list = list;
            this.index = index;
        }

        @Override
        public Expr componentRef(int i) {
            return list.componentRef(i).arrayElement(index);
        }

        @Override
        protected Stmt assignImpl(int i, Expr expr) {
            return list.componentRef(i).arrayElement(index).assign(expr);
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType subType, final int offset, boolean includeAssert) {
            if (includeAssert) {
                assertNotNull(block, offset);
            }
            final ElementLValue outer = this;
            return new CLValue(getLocation(), subType) {
                @Override
                public Expr componentRef(int i) {
                    return outer.componentRef(offset + i);
                }

                @Override
                protected Stmt assignImpl(int i, Expr expr) {
                    return outer.assignImpl(offset + i, expr);
                }

                @Override
                public CLValue createSubDecl(IStmtContainer b, CType t, int o, boolean a) {
                    return outer.createSubDecl(b, t, offset + o, a);
                }

                @Override
                public void assertNotNull(IStmtContainer b, int o) {
                    outer.assertNotNull(b, offset + o);
                }

                @Override
                protected String getStringRepImpl() {
                    return outer.getStringRep();
                }
            };
        }

        @Override
        public void assertNotNull(IStmtContainer block, int offset) {
            // A null block means no assertion is emitted. The assertion tests the whole element's
            // nullExpr, whatever the offset.
            if (block != null) {
                block.add(new com.melnodor.sb.codegen.cg.stmt.Assert(Op.NOT(nullExpr()), DEFAULT_MSG));
            }
        }

        @Override
        protected String getStringRepImpl() {
            return list.getStringRep() + "[" + index + "]";
        }
    }

    /** Copies length elements of src from srcPos to dest from destPos. */
    public void generateArrayCopy(IStmtContainer block, CValue src, Expr srcPos, CLValue dest, Expr destPos, Expr length) {
        generateArrayCopy(block, src, srcPos, dest, destPos, length, null);
    }

    /**
     * Copies length elements of src, from srcPos by steps of stride (null: 1), to dest from
     * destPos.
     */
    public void generateArrayCopy(IStmtContainer block, CValue src, Expr srcPos, CLValue dest, Expr destPos,
            Expr length, Expr stride) {
        CListType srcType = (CListType) src.getType();
        // The fast path applies only with no stride, a source that needs no normalization and the
        // same element type. It then copies each array with System.arraycopy, which throws at run
        // time if a range falls outside an array.
        if (stride == null && !srcType.needsNormalization() && srcType.getElementType().equals(elementType)) {
            for (int i = 0; i < getClassCount(); i++) {
                block.add(new StaticMethodCall(System.class, "arraycopy", src.componentRef(i), srcPos,
                        dest.componentRef(i), destPos, length));
            }
            return;
        }
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        block.add(k);
        For loop = createElementLoop(k, length, block);
        // With srcPos 1 and stride 2, k = 0, 1, 2 reads source elements 1, 3 and 5 into destPos,
        // destPos+1 and destPos+2.
        Expr from = Op.ADD(srcPos, stride == null ? k : Op.MULTIPLY(k, stride));
        CValue element = elementType.coerceFrom(srcType.getElementValue(src, from));
        getElementLValue(dest, Op.ADD(destPos, k)).assignFrom(loop, element);
    }

    /** Copies a (coerced) list into arrays of this type's element type. */
    @Override
    public CValue normalize(IStmtContainer block, CValue value) {
        // Materializes any value, including a coerced view, into fresh arrays of the declared
        // type. A null source yields all-null arrays; otherwise the source length is used to
        // allocate the arrays and each element is copied.
        CListType declType = getDeclType();
        CVarDecl decl = new CVarDecl(value.getLocation(), declType);
        decl.add(block);
        If ifNull = new If();
        block.add(ifNull);
        // addCondition returns the branch taken when the value is null, and setNull writes into
        // that branch.
        declType.setNull(ifNull.addCondition(value.nullExpr()), decl);
        IStmtContainer notNull = ifNull.getElseBlock();
        VarDecl len = createLengthInElementsDecl(value, notNull);
        declType.generateNewArrays(decl, len, notNull);
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        notNull.add(k);
        For loop = createElementLoop(k, len, notNull);
        declType.getElementLValue(decl, k).assignFrom(loop, getElementValue(value, k));
        return decl;
    }

    /** A list coerces to a list whose elements its elements coerce to. */
    @Override
    public long rateCoercion(CType to) {
        if (to instanceof CListType) {
            CType toElement = ((CListType) to).getElementType();
            // A list whose element type is the null type coerces at rate 0 to another such list
            // and at rate 1 to any other list; otherwise the element types' rating decides.
            if (elementType instanceof CNullType) {
                return toElement instanceof CNullType ? 0L : 1L;
            }
            return elementType.rateCoercion(toElement);
        }
        return super.rateCoercion(to);
    }

    /** A list of another element type is seen element by element as this type. */
    @Override
    public CValue coerceFrom(final CValue value) {
        CType from = value.getType();
        // Only a same-type value that needs no normalization is returned unchanged, since a value
        // that still needs normalizing must not pass as already normalized.
        if (from.equals(this) && !from.needsNormalization()) {
            return value;
        }
        if (from instanceof CNullType) {
            return createNullValue();
        }
        if (!(from instanceof CListType)) {
            return super.coerceFrom(value);
        }
        // No arrays are copied here: the view type pairs the source list type with this element
        // type, and componentRef passes the source arrays through.
        final CListType view = new CCoercedListType((CListType) from, elementType);
        return new AbstractCValues.CCoercedValue(value.getLocation(), view, value) {
            @Override
            public Expr componentRef(int i) {
                return value.componentRef(i);
            }
        };
    }

    /** Element by element; a list that is a prefix of another sorts first. */
    @Override
    protected Expr compareToExprImpl(CValue lft, CValue rgt, GenerationContext genCtxt) {
        // res starts at 0, and the loop runs while k is below both lengths and res is still 0, so
        // it stops at the first unequal pair. For [1,5] against [1,2,3], k = 1 gives a positive
        // res. For [1,2] against [1,2,3], every pair is equal and Integer.compare(2, 3) gives -1.
        CListType rType = (CListType) rgt.getType();
        VarDecl res = new VarDecl(Type.INT, CG.unique("cmp"), CG.literal(0));
        genCtxt.add(res);
        VarDecl la = createLengthInElementsDecl(lft, genCtxt);
        VarDecl lb = rType.createLengthInElementsDecl(rgt, genCtxt);
        if (!elementless()) {
            VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
            genCtxt.add(k);
            For loop = new For(k.assign(CG.literal(0)),
                    Op.AND(Op.AND(Op.LT(k, la), Op.LT(k, lb)), Op.EQ(res, CG.literal(0))), new Op.PreIncr(k));
            GenerationContext inLoop = genCtxt.startFor(loop);
            CValue a = getElementValue(lft, k);
            // The right element is coerced to this element type so that one element comparison
            // handles both sides.
            CValue b = elementType.coerceFrom(rType.getElementValue(rgt, k));
            inLoop.add(res.assign(elementType.compareToExpr(a, b, inLoop)));
            inLoop.endFor();
        }
        GenerationContext ifEqual = genCtxt.startIf(Op.EQ(res, CG.literal(0)));
        ifEqual.add(res.assign(new StaticMethodCall(Integer.class, "compare", la, lb)));
        ifEqual.endIf();
        return res.ref();
    }

    @Override
    protected Expr hashExprImpl(IStmtContainer block, CValue value) {
        // h starts at 1 and becomes 31*h + elementHash for each element, with int overflow
        // wrapping. Elements hashing to 7 and 9 give 31+7 = 38, then 31*38+9 = 1187. With no
        // components, every element adds 0, so a list of length 2 hashes to 961.
        VarDecl h = new VarDecl(Type.INT, CG.unique("hash"), CG.literal(1));
        block.add(h);
        VarDecl len = createLengthInElementsDecl(value, block);
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        block.add(k);
        For loop = createElementLoop(k, len, block);
        Expr elementHash = elementless() ? CG.literal(0) : elementType.hashExpr(loop, getElementValue(value, k));
        loop.add(h.assign(Op.ADD(Op.MULTIPLY(CG.literal(31), h), elementHash)));
        return h.ref();
    }

    @Override
    protected Expr hashExprImplFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr parentNotNullExpr) {
        // The code is emitted into block alone; outerBlock and parentNotNullExpr play no part.
        return hashExprImpl(block, value);
    }

    /** "[a, b, c]" */
    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // A ", " goes before every element except the first, so [1,2] prints as "[1, 2]" and an
        // empty list as "[]". The fresh Block only takes the loop from createElementLoop, and
        // startFor then places the loop.
        VarDecl sb = new VarDecl(StringBuilder.class, CG.unique("sb"), new New(StringBuilder.class, CG.literal("[")));
        genCtxt.add(sb);
        VarDecl len = createLengthInElementsDecl(value, genCtxt);
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        genCtxt.add(k);
        GenerationContext inLoop = genCtxt.startFor(createElementLoop(k, len, new com.melnodor.sb.codegen.cg.stmt.Block()));
        GenerationContext sep = inLoop.startIf(Op.GT(k, CG.literal(0)));
        sep.add(sb.call("append", CG.literal(", ")));
        sep.endIf();
        inLoop.add(sb.call("append", elementType.stringExpr(getElementValue(value, k), inLoop)));
        inLoop.endFor();
        genCtxt.add(sb.call("append", CG.literal("]")));
        return sb.call("toString");
    }

    // ---------------------------------------------------------------- Java objects

    @Override
    public Type getExternalExpressionType() {
        return Type.LIST;
    }

    @Override
    public Class<?> getJavaObjectClass() {
        return List.class;
    }

    /** A java.util.List of the elements as Java objects (null elements as null). */
    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        // A null list gives a null result. Otherwise an ArrayList is presized to the length, and
        // an element type with no components adds one null per element.
        VarDecl ret = new VarDecl(List.class, CG.unique("list"), CG.Null);
        genCtxt.add(ret);
        GenerationContext notNull = genCtxt.startIf(Op.NOT(value.nullExpr()));
        VarDecl len = createLengthInElementsDecl(value, notNull);
        notNull.add(ret.assign(new New(ArrayList.class, (Expr) len)));
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        notNull.add(k);
        GenerationContext inLoop = notNull.startFor(createElementLoop(k, len, new com.melnodor.sb.codegen.cg.stmt.Block()));
        Expr element = elementless() ? CG.Null
                : elementType.toJavaObject(getElementValue(value, k), inLoop, promoteExceptionsTo);
        inLoop.add(ret.call("add", element));
        inLoop.endFor();
        notNull.endIf();
        return ret.ref();
    }

    /** For a Java array parameter, an array of the elements' Java values; else a List. */
    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
        // A null or non-array target falls back to a java.util.List. A primitive component takes
        // the element's external value, while an object component takes its Java object converted
        // toward the component class.
        if (targetType == null || !targetType.isArray()) {
            return toExternalExpression(value, genCtxt, promoteExceptionsTo);
        }
        Class<?> component = targetType.getComponentType();
        VarDecl ret = new VarDecl(targetType, CG.unique("array"), CG.Null.cast(targetType));
        genCtxt.add(ret);
        GenerationContext notNull = genCtxt.startIf(Op.NOT(value.nullExpr()));
        VarDecl len = createLengthInElementsDecl(value, notNull);
        notNull.add(ret.assign(new NewArray(component, len)));
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        notNull.add(k);
        GenerationContext inLoop = notNull.startFor(createElementLoop(k, len, new com.melnodor.sb.codegen.cg.stmt.Block()));
        CValue element = getElementValue(value, k);
        Expr javaValue = component.isPrimitive()
                ? elementType.toExternalExpression(element, inLoop, promoteExceptionsTo, component)
                : elementType.toJavaObject(element, inLoop, promoteExceptionsTo, component);
        inLoop.add(ret.arrayElement(k).assign(javaValue));
        inLoop.endFor();
        notNull.endIf();
        return ret.ref();
    }

    /** Whether a list of this type can be handed as is to a Java parameter of the array type. */
    public static boolean plainAndCompatibleArrays(Class<?> javaType, CListType listType) {
        // A primitive component must equal the element's value class, or be boolean for a bool
        // element. An object component only needs to be assignable from the element's Java object
        // class, so Object[] accepts any element.
        if (javaType == null || !javaType.isArray()) {
            return false;
        }
        Class<?> component = javaType.getComponentType();
        CType e = listType.getElementType();
        if (component.isPrimitive()) {
            return component == e.getValueClass() || (e instanceof CBoolType && component == boolean.class);
        }
        return component.isAssignableFrom(e.getJavaObjectClass());
    }

    /** Reads a java.util.List (or null) into a list of this type. */
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // The input expression is evaluated once into inList. Null gives a null list; otherwise
        // size() sets the array lengths, and each get(k) result fills an element, with a null item
        // giving a null element.
        CVarDecl decl = new CVarDecl(Location.NOWHERE, this);
        decl.add(block);
        VarDecl in = new VarDecl(List.class, CG.unique("inList"), expr);
        block.add(in);
        GenerationContext isNull = block.startIf(in.isNull());
        setNull(isNull, decl);
        GenerationContext notNull = isNull.addElse();
        VarDecl len = new VarDecl(Type.INT, CG.unique("listLength"), in.call("size"));
        notNull.add(len);
        generateNewArrays(decl, len, notNull);
        // An element type with no components still gets its boolean[] allocated, but nothing is
        // read into it.
        if (!elementless()) {
            VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
            notNull.add(k);
            GenerationContext inLoop = notNull.startFor(createElementLoop(k, len, new com.melnodor.sb.codegen.cg.stmt.Block()));
            VarDecl o = new VarDecl(Object.class, CG.unique("o"), in.call("get", k));
            inLoop.add(o);
            CLValue element = getElementLValue(decl, k);
            GenerationContext nullElement = inLoop.startIf(o.isNull());
            element.setNull(nullElement);
            GenerationContext value = nullElement.addElse();
            element.assignFrom(value, elementType.fromExternalExpression(value, unbox(elementType, o.ref())));
            value.endIf();
            inLoop.endFor();
        }
        notNull.endIf();
        return decl;
    }

    /** The Java object as the external expression the element type reads (primitives unboxed). */
    static Expr unbox(CType type, Expr object) {
        // The object is cast to the element's boxed class, which throws ClassCastException at run
        // time on a mismatched item. Primitive types then call the value-class name plus "Value",
        // for example int gives intValue(), and bool calls booleanValue().
        Class<?> boxed = type.getJavaObjectClass();
        Expr cast = object.cast(boxed);
        if (type instanceof CPrimitiveType) {
            return cast.call(type.getValueClass().getName() + "Value");
        }
        if (type instanceof CBoolType) {
            return cast.call("booleanValue");
        }
        return cast;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The tuple's list field is read as a java.util.List and decoded through
        // fromExternalExpression.
        decl.assignFrom(genCtxt, fromExternalExpression(genCtxt, tuple.call("getList", field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field, CValue value,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The value is encoded as a java.util.List through toExternalExpression and stored with
        // setList.
        genCtxt.add(tuple.call("setList", field, toExternalExpression(value, genCtxt, promoteExceptionsTo)));
    }

    /**
     * Layout: the element count (int), then per element an int null flag (1 null, 0 not) followed,
     * for a non-null element, by the element's data.
     */
    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        // For example, a list [5, null] writes the count 2, then 0 followed by the data of 5, then
        // 1. An element type with no components writes 1 for every element; the return leaves the
        // Java method after the write has been placed in the loop.
        VarDecl len = createLengthInElementsDecl(value, block);
        block.add(dataGen.writeInt(len));
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        block.add(k);
        For loop = createElementLoop(k, len, block);
        if (elementless()) {
            loop.add(dataGen.writeInt(CG.literal(1)));
            return;
        }
        CValue element = getElementValue(value, k);
        If ifNull = new If();
        loop.add(ifNull);
        ifNull.addCondition(element.nullExpr()).add(dataGen.writeInt(CG.literal(1)));
        IStmtContainer notNull = ifNull.getElseBlock();
        notNull.add(dataGen.writeInt(CG.literal(0)));
        elementType.putDataToBufferImpl(notNull, dataGen, element);
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
        // Reads the layout that putDataToBufferImpl writes, moving off by 4 for each int and by
        // the size each element reports. The result is the number of bytes consumed; for two
        // elements, the first non-null with size s and the second null, that is 4 + 4 + s + 4.
        VarDecl len = new VarDecl(Type.INT, CG.unique("listLength"), bog.getPrimitive(Type.INT, foffset));
        block.add(len);
        generateNewArrays(decl, len, block);
        VarDecl off = new VarDecl(Type.INT, CG.unique("elementOffset"), Op.ADD(foffset, CG.literal(4)));
        block.add(off);
        VarDecl k = new VarDecl(Type.INT, CG.unique("k"));
        block.add(k);
        GenerationContext inLoop = block.startFor(createElementLoop(k, len, new com.melnodor.sb.codegen.cg.stmt.Block()));
        VarDecl isNull = new VarDecl(Type.BOOLEAN, CG.unique("isNull"),
                Op.EQ(bog.getPrimitive(Type.INT, off), CG.literal(1)));
        inLoop.add(isNull);
        inLoop.add(off.assign(Op.ADD(off, CG.literal(4))));
        // With no components, only the flags are read and skipped, so the result is 4 + 4n.
        if (!elementless()) {
            CLValue element = getElementLValue(decl, k);
            GenerationContext nullElement = inLoop.startIf(isNull);
            element.setNull(nullElement);
            GenerationContext notNull = nullElement.addElse();
            Expr size = elementType.getDataFromBufferImpl(notNull, bog, off, element);
            notNull.add(off.assign(Op.ADD(off, size)));
            notNull.endIf();
        }
        inLoop.endFor();
        return Op.SUBSTRACT(off, foffset);
    }
}
