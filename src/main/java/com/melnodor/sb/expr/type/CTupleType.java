/*
 * Describes one schema's tuples for the code generator, storing each tuple flat as a boolean null
 * flag followed by every field's components. The offsets table, built once in the constructor,
 * turns a flat component number into a field and a component within that field, or the reverse.
 * Sub-values, null values, coercions, comparison, hashing and printing all work through that
 * mapping. Conversion to and from Java Tuple objects sets or reads fields by position. A separate
 * buffer layout writes int null-mask words ahead of the non-null fields' data.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.BoundMemberReference;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The type of tuples of one schema. A tuple is held flat: component 0 is its null flag, followed
 * by the components of each field in field order (a nested tuple's components inline).
 */
public class CTupleType extends CParameterizedRepType {

    /**
     * Kept so field names, positions and the human-readable form come from one place; equality
     * compares its fields rather than the schema object.
     */
    private final Schema schema;
    /**
     * One type per schema field, in field order; index i here is field index i of the schema.
     */
    private final CType[] fieldTypes;
    /** Component offset of each field; offsets[n] is the component count. */
    private final int[] offsets;

    /**
     * Fields that each have 2, 1 and 3 components give offsets [1, 3, 4, 7]: the first field
     * starts at 1, after the null flag, and offsets[3] = 7 is the total component count.
     */
    private CTupleType(Schema schema, CType[] fieldTypes) {
        // The component classes must list the null flag first and then each field's classes in
        // field order, so that they line up with the offsets computed below.
        super(Tuple.class, DataType.TUPLE, classes(fieldTypes));
        this.schema = schema;
        this.fieldTypes = fieldTypes;
        this.offsets = new int[fieldTypes.length + 1];
        int off = 1;
        for (int i = 0; i < fieldTypes.length; i++) {
            offsets[i] = off;
            off += fieldTypes[i].getClassCount();
        }
        offsets[fieldTypes.length] = off;
    }

    /**
     * Builds the flat class list: a boolean for the null flag at index 0, then each field type's
     * own classes, with a nested tuple adding its flag and fields inline.
     */
    private static Class<?>[] classes(CType[] fieldTypes) {
        List<Class<?>> ret = new ArrayList<Class<?>>();
        ret.add(boolean.class);
        for (CType t : fieldTypes) {
            for (Class<?> c : t.getClasses()) {
                ret.add(c);
            }
        }
        return ret.toArray(new Class<?>[ret.size()]);
    }

    public static CTupleType forSchema(Schema schema) {
        return forSchema(schema, false);
    }

    /** @param sanitizeFieldNames whether nested tuple types get sanitized field names too */
    public static CTupleType forSchema(Schema schema, boolean sanitizeFieldNames) {
        // The field types come from the schema, so fieldTypes and the schema's fields always have
        // the same length and order.
        return new CTupleType(schema, CUtil.toCTypes(schema, sanitizeFieldNames));
    }

    /** The tuple type with fields f0, f1, ... of the types. */
    public static CTupleType forTypes(CType[] types, boolean sanitizeFieldNames) {
        Schema.Field[] fields = new Schema.Field[types.length];
        for (int i = 0; i < types.length; i++) {
            // A positional name such as f0 or f1 lets callers that only have types build a tuple
            // type, while name-based lookups still work.
            fields[i] = new Schema.Field("f" + i, types[i].createCompleteDataType());
        }
        // The schema is built with a null name, so only the fields carry meaning here.
        return forSchema(new Schema(null, fields), sanitizeFieldNames);
    }

    public Schema getSchema() {
        return schema;
    }

    public CType getFieldType(int i) {
        return fieldTypes[i];
    }

    /** A tuple of another type with the same field names is converted field by field. */
    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
        // Null values, non-tuple sources and equal tuple types fall back to the base rule, which
        // returns the value unchanged or raises EvalException.
        if (value == null || !(valueType instanceof CTupleType) || valueType.equals(this)) {
            return super.coerceDynamically(value, valueType, loc);
        }
        CTupleType from = (CTupleType) valueType;
        Tuple in = (Tuple) value;
        // A fresh tuple of this schema is filled by position: field i of the input is coerced from
        // the source's field type i to this type's field type i.
        Tuple ret = schema.createTuple();
        try {
            for (int i = 0; i < fieldTypes.length; i++) {
                ret.setField(i, fieldTypes[i].coerceDynamically(in.getField(i), from.fieldTypes[i], loc));
            }
        } catch (TupleException e) {
            // A field setter failure is rethrown as EvalException, the one failure the interpreter
            // path declares.
            throw new EvalException(e);
        }
        return ret;
    }

    @Override
    public boolean equals(Object other) {
        // Two tuple types are equal when their schemas have the same fields, so two schema objects
        // with matching fields name one type.
        return other instanceof CTupleType && ((CTupleType) other).schema.sameFieldsAs(schema);
    }

    @Override
    public int hashCode() {
        // Only field names feed the hash; the field types do not.
        int h = DataType.TUPLE.hashCode();
        for (Schema.Field f : schema.getFields()) {
            h = 31 * h + f.getName().hashCode();
        }
        return h;
    }

    @Override
    public String toString() {
        return schema.toHumanString(true);
    }

    @Override
    public String getClassName(int i) {
        // Component 0 is the null flag and gets a fixed name; every other name is the field name
        // plus the field's own name for that component, so nested tuples give names like a_b_....
        if (i == 0) {
            return "isNull";
        }
        int f = getFieldOffsetForRef(i);
        return schema.getField(f).getName() + "_" + fieldTypes[f].getClassName(getFieldRefForRef(i));
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        // The complete data type carries the whole schema, so fields made from this type keep
        // their nested structure.
        return CompleteDataType.forTuple(schema);
    }

    @Override
    public boolean isAddable() {
        // Tuples cannot be added, which is why zero below just returns the null value.
        return false;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.TupleEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getTupleEvalCache";
    }

    /** The first component of the field. */
    public int getComponentOffsetForField(Schema.Field field) {
        // Throws IllegalArgumentException through indexOf when the schema has no field with that
        // name; fields are matched by name only.
        return offsets[indexOf(field)];
    }

    /** The index of the field that component ref (not 0) belongs to. */
    public int getFieldOffsetForRef(int ref) {
        // A linear scan for the first field whose end offset is past ref: with offsets [1, 3, 4,
        // 7], ref 5 is not below 3 or 4 but is below 7, so it belongs to field 2.
        for (int i = 0; i < fieldTypes.length; i++) {
            if (ref < offsets[i + 1]) {
                return i;
            }
        }
        // Reached for ref 0 or a ref at or past the component count, since neither falls within
        // any field.
        throw new IllegalArgumentException("component " + ref + " of " + this);
    }

    /** The component within its field that component ref (not 0) is. */
    public int getFieldRefForRef(int ref) {
        // Continuing the example, ref 5 in field 2 (which starts at 4) is component 1 of that
        // field.
        return ref - offsets[getFieldOffsetForRef(ref)];
    }

    private int indexOf(Schema.Field field) {
        int i = schema.getFieldIndex(field.getName());
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field.getName() + " in " + this);
        }
        return i;
    }

    /** The field of the (non-null) tuple value. */
    public CValue createSubValue(final CValue tuple, Schema.Field field) {
        // The field index is resolved once, when the code is generated; the returned value holds
        // no components of its own and forwards every reference into the tuple's components,
        // shifted by the field's offset.
        final int i = indexOf(field);
        return new CValue(tuple.getLocation(), fieldTypes[i]) {
            @Override
            public Expr componentRef(int c) {
                return tuple.componentRef(offsets[i] + c);
            }

            @Override
            protected String getStringRepImpl() {
                return tuple.getStringRep() + "." + schema.getField(i).getName();
            }
        };
    }

    /** The field of the tuple variable, to assign to. */
    public CLValue createSubDecl(IStmtContainer block, CLValue tuple, Schema.Field field) {
        int i = indexOf(field);
        // The tuple variable hands out a view of its own components starting at the field's
        // offset, so assigning to the result writes straight into the tuple.
        return tuple.createSubDecl(block, fieldTypes[i], offsets[i], block != null);
    }

    /** The expression of the field of the tuple expression. */
    public CExpr createSubExpr(CExpr tuple, Schema.Field field) throws ExprException {
        // Unlike the two methods above, this builds a member-reference expression that is
        // validated like any other, rather than a view over components.
        return BoundMemberReference.validateAndCreate(tuple, LocatedString.wrap(field.getName(), tuple.getLocation()));
    }

    @Override
    public CValue createNullValue() {
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                // The null flag reads true; every other component comes from the matching field
                // type's null value, so a null tuple has well-defined field components too.
                if (i == 0) {
                    return CG.literal(true);
                }
                int f = getFieldOffsetForRef(i);
                return fieldTypes[f].createNullValue().componentRef(getFieldRefForRef(i));
            }
        };
    }

    @Override
    public CValue zero() {
        return createNullValue();
    }

    /** Sets the null flag and every field null. */
    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // Clears every field as well as the flag, so that later reads of individual components see
        // null fields; setNullWithoutInitializing below sets only the flag.
        block.add(value.assign(0, CG.literal(true)));
        for (int i = 0; i < fieldTypes.length; i++) {
            // The field views are made with a null block, so no declarations are added; they only
            // address part of the tuple's components.
            fieldTypes[i].setNull(block, value.createSubDecl(null, fieldTypes[i], offsets[i], false));
        }
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        block.add(value.assign(0, CG.literal(true)));
    }

    @Override
    public void setNotNull(IStmtContainer block, CLValue value) {
        block.add(value.assign(0, CG.literal(false)));
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        // The null test is just the boolean flag in component 0.
        return decl.componentRef(0);
    }

    /** A tuple coerces to a tuple with the same field names whose fields its fields coerce to. */
    @Override
    public long rateCoercion(CType to) {
        // Equal types fall through to the base rule, which rates them 0; any other tuple type must
        // match field count and each field name at the same position.
        if (to instanceof CTupleType && !equals(to)) {
            CTupleType t = (CTupleType) to;
            if (t.fieldTypes.length != fieldTypes.length) {
                return Long.MAX_VALUE;
            }
            long sum = 0;
            for (int i = 0; i < fieldTypes.length; i++) {
                if (!schema.getField(i).getName().equals(t.schema.getField(i).getName())) {
                    // Fields are matched by position, so the same names in a different order count
                    // as not coercible.
                    return Long.MAX_VALUE;
                }
                long r = fieldTypes[i].rateCoercion(t.fieldTypes[i]);
                if (r == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                // The cost is the sum of the per-field costs: int, long coerced to long, double
                // costs 0 + 0 + 1 with one-step widenings, and one impossible field makes the
                // whole tuple impossible.
                sum += r;
            }
            return sum;
        }
        return super.rateCoercion(to);
    }

    @Override
    public CValue coerceFrom(final CValue value) {
        CType from = value.getType();
        if (from.equals(this) || !(from instanceof CTupleType)) {
            // The same type is returned as is; non-tuple sources such as the untyped null go to
            // the base rule, which returns a null value or throws.
            return from.equals(this) ? value : super.coerceFrom(value);
        }
        final CTupleType fromType = (CTupleType) from;
        final CValue[] fields = new CValue[fieldTypes.length];
        for (int i = 0; i < fieldTypes.length; i++) {
            // Each source field i, taken by the source schema's position i, is coerced to this
            // type's field i; rateCoercion has already required that names and count match.
            fields[i] = fieldTypes[i].coerceFrom(fromType.createSubValue(value, fromType.schema.getField(i)));
        }
        return coercedValue(value, fields);
    }

    /**
     * The tuple value with the given (coerced) fields; normalizing it normalizes the fields, so a
     * field that is a view of a list of another element type is copied before being stored.
     */
    private CValue coercedValue(final CValue value, final CValue[] fields) {
        return new AbstractCValues.CCoercedValue(value.getLocation(), this, value) {
            @Override
            public Expr componentRef(int i) {
                if (i == 0) {
                    // The tuple's null flag is read from the original value unchanged, while the
                    // field components come from the coerced fields.
                    return value.componentRef(0);
                }
                return fields[getFieldOffsetForRef(i)].componentRef(getFieldRefForRef(i));
            }

            @Override
            public CValue normalize(IStmtContainer block) {
                CValue[] normal = new CValue[fields.length];
                boolean changed = false;
                for (int i = 0; i < fields.length; i++) {
                    normal[i] = fields[i].normalize(block);
                    changed |= normal[i] != fields[i];
                }
                // Returns this when no field changed, so a value is rebuilt only when normalizing
                // made new field values.
                return changed ? coercedValue(value, normal) : this;
            }
        };
    }

    /** Field by field, in field order. */
    @Override
    protected Expr compareToExprImpl(CValue lft, CValue rgt, GenerationContext genCtxt) {
        CTupleType rType = (CTupleType) rgt.getType();
        // The result starts at 0 and is declared once, ahead of the nested conditionals below.
        VarDecl res = new VarDecl(Type.INT, CG.unique("cmp"), CG.literal(0));
        genCtxt.add(res);
        GenerationContext ctxt = genCtxt;
        for (int i = 0; i < fieldTypes.length; i++) {
            CValue a = createSubValue(lft, schema.getField(i));
            // The right tuple's fields are coerced to this type's field types so each comparison
            // sees two values of one type.
            CValue b = fieldTypes[i].coerceFrom(rType.createSubValue(rgt, rType.schema.getField(i)));
            // Each field's comparison runs only while every earlier field compared equal: for (1,
            // "b") against (1, "a"), field 0 leaves 0 and field 1 sets the string comparison
            // result.
            ctxt = ctxt.startIf(Op.EQ(res, CG.literal(0)));
            ctxt.add(res.assign(fieldTypes[i].compareToExpr(a, b, ctxt)));
        }
        for (int i = 0; i < fieldTypes.length; i++) {
            // One endIf per startIf above closes the nested ifs from the innermost out, returning
            // to the original context.
            ctxt = ctxt.endIf();
        }
        return res.ref();
    }

    @Override
    protected Expr hashExprImpl(IStmtContainer block, CValue value) {
        // The usual 31 * h + fieldHash fold starting from 1; a tuple with no fields hashes to 1.
        VarDecl h = new VarDecl(Type.INT, CG.unique("hash"), CG.literal(1));
        block.add(h);
        for (int i = 0; i < fieldTypes.length; i++) {
            Expr fh = fieldTypes[i].hashExpr(block, createSubValue(value, schema.getField(i)));
            block.add(h.assign(Op.ADD(Op.MULTIPLY(CG.literal(31), h), fh)));
        }
        return h.ref();
    }

    @Override
    protected Expr hashExprImplFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr parentNotNullExpr) {
        // Uses the plain per-field hash and ignores the outer block and parent null expression, so
        // nested tuple fields are hashed in the same block.
        return hashExprImpl(block, value);
    }

    /** "name=value,name=value" as the Java tuple prints. */
    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // Builds a full Java Tuple just to print it, so the string matches the Tuple's own
        // toString.
        return toExternalExpression(value, genCtxt).call("toString");
    }

    // ---------------------------------------------------------------- Java objects

    @Override
    public Type getExternalExpressionType() {
        return Type.TUPLE;
    }

    @Override
    public Class<?> getJavaObjectClass() {
        return Tuple.class;
    }

    /** A Tuple of the schema (null for null). */
    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Starts as a null Tuple, and a null tuple value stays that way because filling happens
        // only in the not-null branch.
        VarDecl ret = new VarDecl(Tuple.class, CG.unique("tuple"), CG.Null.cast(Tuple.class));
        genCtxt.add(ret);
        GenerationContext notNull = genCtxt.startIf(Op.NOT(value.nullExpr()));
        notNull.add(ret.assign(CG.literal(schema).call("createTuple")));
        // the setters by position declare TupleException (which the schema's own positions never
        // raise); unchecked here, so that methods without throws (toString) can build tuples too
        com.melnodor.sb.codegen.cg.control.Try fill = notNull.add(new com.melnodor.sb.codegen.cg.control.Try());
        GenerationContext fillCtxt = notNull.push(fill.getBlock());
        for (int i = 0; i < fieldTypes.length; i++) {
            // Field i is set by position i from the field's sub-value; putDataToTuple writes
            // setNull for null fields.
            fieldTypes[i].putDataToTuple(fillCtxt, ret.ref(), CG.literal(i),
                    createSubValue(value, schema.getField(i)), promoteExceptionsTo);
        }
        if (fieldTypes.length > 0) {
            // Only added when there are fields: with no setter calls the try body cannot throw the
            // checked TupleException, and Java rejects a catch for it.
            fill.promoteToRuntime(com.melnodor.sb.TupleException.class);
        }
        notNull.endIf();
        return ret.ref();
    }

    /** Reads a Tuple (or null) whose fields are those of the schema, by position. */
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // The result is a fresh declaration of this type filled in below, so callers get an
        // assignable value and not just an expression.
        CVarDecl decl = new CVarDecl(Location.NOWHERE, this);
        decl.add(block);
        VarDecl in = new VarDecl(Tuple.class, CG.unique("inTuple"), expr);
        block.add(in);
        // A Java null clears the flag and every field, as setNull does, so no field component is
        // left uninitialized.
        GenerationContext isNull = block.startIf(in.isNull());
        setNull(isNull, decl);
        GenerationContext notNull = isNull.addElse();
        notNull.add(decl.assign(0, CG.literal(false)));
        // the getters by position declare TupleException, unchecked here as in toExternalExpression
        com.melnodor.sb.codegen.cg.control.Try read = notNull.add(new com.melnodor.sb.codegen.cg.control.Try());
        GenerationContext readCtxt = notNull.push(read.getBlock());
        for (int i = 0; i < fieldTypes.length; i++) {
            // Each field is read straight into its slice of the declaration, with a null field
            // setting only that slice to null.
            CLValue f = decl.createSubDecl(null, fieldTypes[i], offsets[i], false);
            fieldTypes[i].getDataFromTuple(readCtxt, in.ref(), CG.literal(i), f, RuntimeException.class);
        }
        if (fieldTypes.length > 0) {
            read.promoteToRuntime(com.melnodor.sb.TupleException.class);
        }
        notNull.endIf();
        return decl;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The nested tuple is fetched with getTuple and converted in full, and then copied into
        // the caller's declaration; its null case is handled by getDataFromTuple before this is
        // reached.
        decl.assignFrom(genCtxt, fromExternalExpression(genCtxt, tuple.call("getTuple", field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field, CValue value,
            Class<? extends Throwable> promoteExceptionsTo) {
        genCtxt.add(tuple.call("setTuple", field, toExternalExpression(value, genCtxt, promoteExceptionsTo)));
    }

    /** Layout: an int null mask word per 32 fields, then the non-null fields' data in order. */
    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        // One int word per 32 fields: 40 fields write two words, with field 35 on bit 1 << 3 of
        // the second word.
        for (int w = 0; w * 32 < fieldTypes.length; w++) {
            Expr mask = CG.literal(0);
            for (int i = w * 32; i < Math.min(fieldTypes.length, w * 32 + 32); i++) {
                // The bit is chosen when the code is generated; the null test picks at run time
                // whether it is set.
                Expr bit = Op.TERNARY(createSubValue(value, schema.getField(i)).nullExpr(),
                        CG.literal(1 << (i % 32)), CG.literal(0));
                mask = Op.BIT_OR(mask, bit);
            }
            // All mask words are written before any field data, which is the order
            // getDataFromBufferImpl reads them in.
            block.add(dataGen.writeInt(mask));
        }
        for (int i = 0; i < fieldTypes.length; i++) {
            CValue f = createSubValue(value, schema.getField(i));
            // Null fields write nothing, so the body holds only the non-null fields in field
            // order.
            If ifNotNull = new If();
            block.add(ifNotNull);
            fieldTypes[i].putDataToBufferImpl(ifNotNull.addCondition(Op.NOT(f.nullExpr())), dataGen, f);
        }
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
        // The word count rounds up: 40 fields need (40 + 31) / 32 = 2 words, at foffset and
        // foffset + 4, with field data starting at foffset + 8.
        int words = (fieldTypes.length + 31) / 32;
        VarDecl[] masks = new VarDecl[words];
        for (int w = 0; w < words; w++) {
            masks[w] = new VarDecl(Type.INT, CG.unique("mask"), bog.getPrimitive(Type.INT, Op.ADD(foffset, CG.literal(4 * w))));
            block.add(masks[w]);
        }
        VarDecl off = new VarDecl(Type.INT, CG.unique("fieldOffset"), Op.ADD(foffset, CG.literal(4 * words)));
        block.add(off);
        // A tuple read from a buffer is never null; a null tuple field is handled by the caller's
        // own null mask.
        block.add(decl.assign(0, CG.literal(false)));
        for (int i = 0; i < fieldTypes.length; i++) {
            CLValue f = decl.createSubDecl(null, fieldTypes[i], offsets[i], false);
            // A set bit means the field is null, matching the bit putDataToBufferImpl sets for
            // field i in word i / 32.
            Expr isNull = Op.NOT(Op.EQ(Op.BIT_AND(masks[i / 32], CG.literal(1 << (i % 32))), CG.literal(0)));
            GenerationContext nullField = block.startIf(isNull);
            fieldTypes[i].setNull(nullField, f);
            GenerationContext notNull = nullField.addElse();
            Expr size = fieldTypes[i].getDataFromBufferImpl(notNull, bog, off, f);
            // Only non-null fields advance the offset, since null fields took no room when
            // written.
            notNull.add(off.assign(Op.ADD(off, size)));
            notNull.endIf();
        }
        // Returns the total bytes taken, mask words included, as the size the caller adds to its
        // own offset.
        return Op.SUBSTRACT(off, foffset);
    }
}
