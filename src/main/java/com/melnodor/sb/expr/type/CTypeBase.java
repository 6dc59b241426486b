/*
 * Defines what every type does for the code generator: which components hold a value, how to test
 * null, compare, hash and print, how to move values to and from Java objects, tuple fields and
 * byte buffers, and how to rate and perform coercions. Most public entry points handle null here
 * and call a protected Impl method that subclasses write for the not-null case. Equality defaults
 * to same-class, which suits the singleton simple types; parameterized types override it. Coercion
 * costs come from rateCoercion, which canAssignFrom relies on.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CCoercedExpr;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The members of {@link CType}, kept in a class without type parameters so that the types
 * extending the raw {@code CType} inherit them with their generic signatures intact.
 */
public abstract class CTypeBase {

    /** Coercion cost of widening one numeric step (int to long, long to double). */
    private static final long PROMOTION_STEP_COST = 1L;

    /**
     * Returned by getJavaObjectClass unless a subclass overrides it.
     */
    private final Class<?> valueClass;
    /**
     * Null for types that have no data type; isNumeric, isList and isString compare this by
     * identity.
     */
    private final DataType dataType;
    /**
     * The array is stored and returned as given, not copied, so callers must not change it.
     */
    private final Class<?>[] classes;

    /**
     * @param valueClass the Java class a value of this type has outside generated code
     * @param dataType the data type, or null for types without one (untyped null, builtins)
     * @param classes the Java classes of the components a value is stored in
     */
    protected CTypeBase(Class<?> valueClass, DataType dataType, Class<?>[] classes) {
        this.valueClass = valueClass;
        this.dataType = dataType;
        this.classes = classes;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The Java class of a value of this type outside generated code. */
    public Class getValueClass() {
        return valueClass;
    }

    /** The classes of the components a value is stored in. */
    public Class[] getClasses() {
        return classes;
    }

    public Class getClass(int i) {
        // Goes through getClasses() rather than the field, so a subclass that overrides getClasses
        // also changes the per-component class and count.
        return getClasses()[i];
    }

    public int getClassCount() {
        return getClasses().length;
    }

    /** The generated-code type of component i. */
    public Type getComponentType(int i) {
        return Type.forClass(getClass(i));
    }

    /** The type variables of this type are declared as (lists declare their plain list type). */
    public CType getDeclType() {
        return ((CType) this);
    }

    /** A short name for component i, used to name generated variables. */
    public abstract String getClassName(int i);

    /** The boxed class values of this type have when handed to Java code. */
    public Class<?> getJavaObjectClass() {
        return valueClass;
    }

    public boolean isNumeric() {
        // Covers int, long and double only, the same three that promotionRank ranks.
        return dataType == DataType.INT || dataType == DataType.LONG || dataType == DataType.DOUBLE;
    }

    /** Whether statistics such as stdev apply to this type. */
    public boolean isStdDevable() {
        return isNumeric();
    }

    public boolean isFunction() {
        return false;
    }

    public boolean isList() {
        return dataType == DataType.LIST;
    }

    public boolean isString() {
        return dataType == DataType.STRING;
    }

    /** Whether this is a simple (not tuple, list, function or capture) type with a data type. */
    public boolean isScalar() {
        // Needs a data type and membership in ALL_TYPES, which relies on equals, so tuples, lists
        // and captures are never scalar.
        return dataType != null && CType.ALL_TYPES.contains(this);
    }

    /** Whether values of type from may be assigned (coerced) to this type. */
    public boolean canAssignFrom(CType from) {
        // The check runs as a coercion from the source type; any finite cost, even one from
        // widening, counts as assignable.
        return from.rateCoercion(((CType) this)) != Long.MAX_VALUE;
    }

    /**
     * The least type both this and other coerce to (the type of "if c then a else b"), or null
     * when there is none.
     */
    public CType superset(CType other) {
        // The search itself is delegated to the Coercer.
        return com.melnodor.sb.expr.Coercer.findSuperType(((CType) this), other);
    }

    /** The type as the expression language spells it (for messages). */
    public String toStringExternal() {
        CompleteDataType cdt = createCompleteDataType();
        // Types without a complete data type, such as the untyped null, fall back to toString.
        return cdt == null ? toString() : cdt.toHumanString();
    }

    /** A schema field of this type, or null when the type cannot be a field's (untyped null). */
    public Schema.Field createField(CharSequence name) {
        CompleteDataType cdt = createCompleteDataType();
        // Returns null rather than throwing; toField below turns that null into a
        // TypecheckException.
        return cdt == null ? null : new Schema.Field(name.toString(), cdt);
    }

    /** A schema field of this type. */
    public Schema.Field toField(String name) throws TypecheckException {
        Schema.Field f = createField(name);
        if (f == null) {
            // The doubled quote is needed because the message uses MessageFormat-style escaping,
            // where a single quote starts a quoted section.
            throw new TypecheckException(Msg.format("type {0} cannot be a field''s type", this));
        }
        return f;
    }

    /** Whether + (and sum) apply to values of this type. */
    public abstract boolean isAddable();

    public abstract CompleteDataType createCompleteDataType();

    public abstract CValue createNullValue();

    /** The value sums start from. */
    public abstract CValue zero();

    public abstract void setNull(IStmtContainer block, CLValue value);

    public abstract void setNullWithoutInitializing(IStmtContainer block, CLValue value);

    /** Marks the value as not null (only types with a separate null flag have anything to do). */
    public void setNotNull(IStmtContainer block, CLValue value) {
        // Only CPrimitiveType values have the separate flag at IS_NULL_INDEX; reference-held types
        // keep this default, which adds nothing, while tuples override it to clear their own flag.
        if (this instanceof CPrimitiveType) {
            block.add(value.assign(CPrimitiveType.IS_NULL_INDEX, CG.literal(false)));
        }
    }

    /** Copies every component of value (of this type) into dest. */
    public void assign(IStmtContainer block, CLValue dest, CValue value) {
        // The untyped null has no components to copy, so the loop below would read components that
        // do not exist.
        if (value instanceof com.melnodor.sb.expr.CNullValue) {
            // the untyped null (CValue.NULL) has no components: dest becomes null
            setNull(block, dest);
            return;
        }
        // Normalizing first means a view or a coerced value is turned into plain components before
        // they are copied.
        CValue v = value.normalize(block);
        // The destination's declaration count decides how many components are copied, so the value
        // must have at least that many.
        for (int i = 0; i < dest.getDeclCount(); i++) {
            block.add(dest.assign(i, v.componentRef(i)));
        }
    }

    /** Expression true when the value is null. */
    public final Expr nullExpr(CValue value) {
        return nullExprImpl(value);
    }

    protected abstract Expr nullExprImpl(CValue value);

    /** String form of the value; "null" for a null value. */
    public Expr stringExpr(CValue value, GenerationContext genCtxt) {
        // Impl is only called for the non-null case, so subclasses need not handle null
        // themselves.
        return Op.TERNARY(value.nullExpr(), CG.literal("null"), stringExprImpl(value, genCtxt));
    }

    /** Pre-condition: the value is not null. */
    protected abstract Expr stringExprImpl(CValue value, GenerationContext genCtxt);

    /** An int expression comparing two values of this type; null sorts first. */
    public abstract Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt);

    /** Like {@link #compareToExpr}, for generated code that may return early. */
    public Expr compareToExprWithReturn(CValue lft, CValue rgt, GenerationContext genCtxt) {
        return compareToExpr(lft, rgt, genCtxt);
    }

    /** A boolean expression true when both values compare equal. */
    public Expr equalsExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        // Equality is derived from comparison, so each type only has to provide an ordering.
        return Op.EQ(compareToExpr(lft, rgt, genCtxt), CG.literal(0));
    }

    public abstract Expr hashExpr(IStmtContainer block, CValue value);

    public Expr hashExprFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr parentNotNullExpr) {
        // The outer block and parent expression are ignored by default; hashing goes into the
        // inner block.
        return hashExpr(block, value);
    }

    /** Whether values must be normalized (see {@link CValue#normalize}) before being copied. */
    public boolean needsNormalization() {
        return false;
    }

    /** Copies the value into a declaration of this type's declared form. */
    public CValue normalize(IStmtContainer block, CValue value) {
        // The declaration takes the value's location so errors found later point at the source
        // expression.
        CVarDecl decl = new CVarDecl(value.getLocation(), ((CType) this));
        decl.add(block);
        decl.assignFrom(block, value);
        return decl;
    }

    public abstract Type getExternalExpressionType();

    /** The Java object form of the value (for example a Timestamp for a timestamp). */
    public abstract Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo);

    public Expr toExternalExpression(CValue value, GenerationContext genCtxt) {
        // Conversion failures go out as RuntimeException unless the caller picks another class.
        return toExternalExpression(value, genCtxt, RuntimeException.class);
    }

    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
        // The target class is ignored here; types that need it to pick a Java form override this.
        return toExternalExpression(value, genCtxt, promoteExceptionsTo);
    }

    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, ParameterizedType targetType) {
        return toExternalExpression(value, genCtxt, promoteExceptionsTo);
    }

    /**
     * The external form, with its declarations collected in varDecls; cond says when the value
     * is wanted at all.
     */
    public Expr toExternalExpressionFlat(StmtSequence varDecls, CValue value, GenerationContext genCtxt, Expr cond) {
        // By default varDecls and cond are ignored and the conversion goes straight into genCtxt.
        return toExternalExpression(value, genCtxt);
    }

    public abstract CValue fromExternalExpression(GenerationContext block, Expr expr);

    /** The value as a (boxed) Java object, Java null for a null value. */
    public Expr toJavaObject(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        Expr external = toExternalExpression(value, genCtxt, promoteExceptionsTo);
        if (getExternalExpressionType().isPrimitive()) {
            // boxed here: in "c ? (Boolean) null : b" Java would unbox the null instead
            external = new StaticMethodCall(getJavaObjectClass(), "valueOf", external);
        }
        // A null value gives a Java null cast to the object class, so the conditional has one
        // reference type on both sides.
        return Op.TERNARY(value.nullExpr(), CG.Null.cast(getJavaObjectClass()), external);
    }

    public Expr toJavaObject(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
        return toJavaObject(value, genCtxt, promoteExceptionsTo);
    }

    /** The value of a Java object (Java null becomes null). */
    public CValue fromJavaObject(GenerationContext block, Expr expr) {
        // Java objects and external expressions share one form unless a subclass overrides either
        // method.
        return fromExternalExpression(block, expr);
    }

    /** As {@link #fromJavaObject(GenerationContext, Expr)}, conversion errors promoted to the class. */
    public CValue fromJavaObject(GenerationContext block, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
        // The exception class is ignored by default.
        return fromJavaObject(block, expr);
    }

    /** As {@link #fromExternalExpression(GenerationContext, Expr)}, conversion errors promoted to the class. */
    public CValue fromExternalExpression(GenerationContext block, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
        return fromExternalExpression(block, expr);
    }

    /** The Java type a value is passed to a Java method as. */
    public Type getMethodCallOpType() {
        // Method calls pass values in the external form unless a subclass narrows it.
        return getExternalExpressionType();
    }

    public CType getMethodCallOpCType() {
        return ((CType) this);
    }

    public Expr toMethodCallOpType(CValue value, GenerationContext genCtxt) {
        return toExternalExpression(value, genCtxt);
    }

    public CValue fromMethodCallOpType(GenerationContext block, Expr expr) {
        return fromExternalExpression(block, expr);
    }

    public Object toMethodCallObject(Object value) {
        // Values pass through as they are; types whose Java method form differs override both
        // directions.
        return value;
    }

    public Object fromMethodCallObject(Object value) {
        return value;
    }

    /** The interface an evaluator of this type implements. */
    public abstract Class<?> getEvalBaseClass();

    /** The name of the method fetching the evaluator cache of this type. */
    public abstract String getCacheGetterMethod();

    public void getDataFromTuple(GenerationContext genCtxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // A null field sets decl null; only the else branch calls getDataFromTupleImpl, so Impl
        // code may assume a non-null field.
        genCtxt = genCtxt.startIf(tuple.call("isNull", field));
        setNull(genCtxt, decl);
        genCtxt = genCtxt.addElse();
        getDataFromTupleImpl(genCtxt, tuple, field, decl, promoteExceptionsTo);
        genCtxt.endIf();
    }

    /** Like getDataFromTuple, with declarations collected in decls. */
    public void getDataFromTupleFlat(GenerationContext genCtxt, IStmtContainer decls, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
        // The decls container and notNullCond are ignored by default.
        getDataFromTuple(genCtxt, tuple, field, decl, promoteExceptionsTo);
    }

    /** Pre-condition: the field is not null. */
    protected abstract void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo);

    public void putDataToTuple(GenerationContext genCtxt, Expr tuple, Expr field, CValue value,
            Class<? extends Throwable> promoteExceptionsTo) {
        // A null value calls setNull on the tuple field; otherwise the Impl writes the value,
        // which keeps the Impl's not-null rule.
        genCtxt = genCtxt.startIf(value.nullExpr());
        genCtxt.add(tuple.call("setNull", field));
        genCtxt = genCtxt.addElse();
        putDataToTupleImpl(genCtxt, tuple, field, value, promoteExceptionsTo);
        genCtxt.endIf();
    }

    /** Pre-condition: the value is not null. */
    protected abstract void putDataToTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field,
            CValue value, Class<? extends Throwable> promoteExceptionsTo);

    /** Whether values can be read in place from a buffer. */
    protected abstract boolean supportZeroCopy();

    public boolean isZeroCopy() {
        // Public view of the protected setting, so subclasses control it by overriding
        // supportZeroCopy.
        return supportZeroCopy();
    }

    /**
     * Reads field of a serialized tuple of schema into decl: null when its bit of the null mask
     * (after the header at position) is set, else the data at fieldOffset, which is then advanced
     * past it. Null fields take no room in the body (see {@link #putDataToBuffer}).
     */
    public void getDataFromBuffer(GenerationContext ctxt, Schema schema, Schema.Field field, ByteOpGenerator bog,
            VarDecl position, VarDecl fieldOffset, CLValue decl) {
        // For field index 10 the bit is in the mask byte at position + headerSize + 1, under 0x80
        // >>> 2 = 0x20.
        int idx = schema.getFieldIndex(field.getName());
        Expr maskByte = bog.getPrimitive(Type.BYTE,
                Op.ADD(position, CG.literal(schema.getHeaderSize() + idx / 8)));
        // A non-zero masked bit means null; this layout numbers bits from the high bit of each
        // byte, not from bit 0 as the tuple type's own buffer masks do.
        Expr isNull = Op.NOT(Op.EQ(new Op.BinArithOp("&", maskByte, CG.literal(0x80 >>> (idx % 8))), CG.literal(0)));
        ctxt = ctxt.startIf(isNull);
        setNull(ctxt, decl);
        ctxt = ctxt.addElse();
        Expr size = getDataFromBufferImpl(ctxt, bog, fieldOffset, decl);
        // The offset moves only past data that was read, so the next non-null field is read right
        // after it.
        ctxt.add(fieldOffset.assign(Op.ADD(fieldOffset, size)));
        ctxt.endIf();
    }

    /** Like getDataFromBuffer, with declarations collected in decls; cond says when to read. */
    public void getDataFromBufferFlat(StmtSequence decls, GenerationContext ctxt, Schema schema, Schema.Field field,
            ByteOpGenerator bog, VarDecl position, VarDecl fieldOffset, CLValue decl, Expr cond) {
        // With cond false nothing is read and fieldOffset stays where it was; decls is not used by
        // default.
        GenerationContext condCtxt = ctxt.startIf(cond);
        getDataFromBuffer(condCtxt, schema, field, bog, position, fieldOffset, decl);
        condCtxt.endIf();
    }

    protected abstract Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog,
            VarDecl foffset, CLValue decl);

    /**
     * Writes field of a tuple of schema: a null value (or any value of a null parent) only sets
     * the field's bit (first field is the high bit of the first byte) in nullMasks; other values
     * are written at the current position.
     */
    public void putDataToBuffer(IStmtContainer block, IStmtContainer init, Schema schema, Schema.Field field,
            DataOutputGen dataGen, CValue value, VarDecl[] nullMasks, Expr parentIsNotNull) {
        int idx = schema.getFieldIndex(field.getName());
        // Eight fields share one mask byte: field 10 lands in nullMasks[1].
        VarDecl mask = nullMasks[idx / 8];
        // When the parent is null every field counts as null, so no data is written under a null
        // parent.
        Expr isNull = parentIsNotNull == null ? value.nullExpr() : Op.OR(Op.NOT(parentIsNotNull), value.nullExpr());
        If ifNull = new If();
        block.add(ifNull);
        ifNull.addCondition(isNull).add(mask.assign(
                new Op.BinArithOp("|", mask, CG.literal(0x80 >>> (idx % 8))).cast(Type.BYTE)));
        // The Impl writes only in the else branch, so null fields take no room in the body, as
        // getDataFromBuffer expects.
        putDataToBufferImpl(ifNull.getElseBlock(), dataGen, value);
    }

    protected abstract void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value);

    /**
     * The cost of coercing a value of this type to type to: 0 for the same type, a small cost for
     * numeric widening, {@link Long#MAX_VALUE} when not possible.
     */
    public long rateCoercion(CType to) {
        // A null target is never coercible; the MAX_VALUE sentinel is the same one canAssignFrom
        // tests.
        if (to == null) {
            return Long.MAX_VALUE;
        }
        if (equals(to)) {
            return 0L;
        }
        if (isPromotable(((CType) this), to)) {
            // The cost is the rank distance, at least 1: int to double is 3 - 1 = 2 steps, so it
            // costs 2, while int to long costs 1 and is preferred.
            return PROMOTION_STEP_COST * Math.max(1, promotionRank(to) - promotionRank(((CType) this)));
        }
        return Long.MAX_VALUE;
    }

    private static int promotionRank(CType t) {
        DataType dt = t.getDataType();
        if (dt == DataType.INT) return 1;
        if (dt == DataType.LONG) return 2;
        if (dt == DataType.DOUBLE) return 3;
        // Rank 0 covers every non-numeric type, and the max(1, ...) above stops such a pair from
        // costing 0 or less.
        return 0;
    }

    /** Whether values of fromType widen to toType; overridden by the numeric types. */
    protected boolean isPromotable(CType fromType, CType toType) {
        // No widening by default, so non-numeric types coerce only to equal types.
        return false;
    }

    /** The expression computing fromExpr (of this type) as type toType. */
    public AggregateExpr promote(Location location, CType toType, AggregateExpr fromExpr) {
        return getPromotedExpr(location, toType, fromExpr);
    }

    protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
        // A factory hook, so a subclass can supply its own PromotedExpr subclass.
        return new PromotedExpr(location, toType, fromExpr);
    }

    /** Coerces a value (of this or a coercible type) to this type. */
    public CValue coerceFrom(CValue value) {
        CType from = value.getType();
        if (from.equals(this)) {
            return value;
        }
        // The untyped null becomes this type's own null value, which has real components.
        if (from instanceof CNullType) {
            return createNullValue();
        }
        // Reached for any other type; callers are expected to have checked canAssignFrom first.
        throw new IllegalArgumentException(Msg.format("cannot coerce {0} to {1}", from, this));
    }

    /** Coerces a value, transforming tuples by field name under the given options. */
    public CValue fieldMap(CValue value, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas schemaMap, GenerationContext genCtxt) {
        // Options, captured schemas and the context are ignored by default, so this is plain
        // coercion.
        return coerceFrom(value);
    }

    /** The expression converting from (of this type) to a string. */
    public AggregateExpr coerceToString(AggregateExpr from) {
        return new CCoercedExpr(from.getLocation(), CType.STRING, from) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue v = getOnlyChild().calculate(genCtxt);
                // A null value becomes a Java null string here, unlike stringExpr, which gives the
                // text "null".
                return StrGen.toCV(Op.TERNARY(v.nullExpr(), CG.Null.cast(String.class),
                        v.getType().stringExprImpl(v, genCtxt)));
            }

            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                // The copy asks the new child's type for its conversion, so replacing the child
                // with one of another type still gets the right formatting.
                return children.get(0).getType().coerceToString(children.get(0));
            }
        };
    }

    /** Converts a runtime value of valueType to this type, as the interpreter does. */
    public Object coerceDynamically(Object value, CType valueType, Location loc)
            throws ExprException, EvalException {
        // Null and same-type values pass through unchanged; any other pair is refused at run time.
        if (value == null || valueType.equals(this)) {
            return value;
        }
        throw new EvalException("Cannot coerce value of type " + valueType + " to type " + this);
    }

    /** Equality for singleton-like types: same class. */
    protected boolean defaultEquals(Object other) {
        // Same-class equality makes each singleton simple type equal only to itself and instances
        // of its class.
        return other != null && other.getClass() == getClass();
    }

    @Override
    public boolean equals(Object other) {
        return defaultEquals(other);
    }

    @Override
    public int hashCode() {
        // Combines the class with the data type, so equal instances of one class that share a data
        // type hash the same.
        return getClass().hashCode() ^ (dataType == null ? 0 : dataType.hashCode());
    }
}
