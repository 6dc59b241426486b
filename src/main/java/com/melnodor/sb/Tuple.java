/*
 * Holds one row of values for a Schema and guards every read and write. Each public accessor first
 * resolves the caller's field against this tuple's schema, by index or by name, and checks its
 * DataType, plus null-ness for getters. Only then does it call a protected Impl method. The base
 * Impl methods box each value into the values array at the field's index, and a subclass may
 * override them to keep values elsewhere. The generic getField/setField, the text parser, copying,
 * equality and serialization are all built on the same resolve-then-Impl path.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of values of a {@link Schema}. Each field holds a value of its DataType or is null; a
 * field is named by its {@link Schema.Field}, its index or its name. Reading a field as another
 * type, reading a null field as a value, setting a value of the wrong type, or naming a field that
 * is not in the schema throws a {@link TupleException} ({@link NullValueException} for nulls).
 * <p>
 * The values are held here unless a subclass (see {@link CompiledTuple}) keeps them elsewhere by
 * overriding the protected {@code ...Impl} methods, which are called only once the field and the
 * type have been checked.
 */
public class Tuple implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The tuple of the empty schema. */
    public static final Tuple EMPTY_TUPLE = new ReadOnlyTupleByIndexWrapper(Schema.EMPTY_SCHEMA, new Tuple(Schema.EMPTY_SCHEMA));

    /**
     * The base TupleFormatter renders each value with its own toString; this one instance is what
     * getTupleFormatter hands out.
     */
    private static final TupleFormatter DEFAULT_FORMATTER = new TupleFormatter();

    /**
     * The schema decides the field count, and every index used with values; setSchema is the only
     * way to replace it.
     */
    private Schema schema;
    /**
     * Slot i holds the boxed value of field i, and null marks a null field. The array is null when
     * a subclass asked not to store values here.
     */
    private Object[] values;

    /**
     * Subclasses reached through this constructor always store their values in this class's array.
     */
    protected Tuple(Schema schema) {
        this(schema, true);
    }

    /**
     * A caller passing storeValues false leaves values null, so it must override every Impl
     * method. The base ones index that array and would throw NullPointerException.
     */
    Tuple(Schema schema, boolean storeValues) {
        if (schema == null) {
            throw new IllegalArgumentException("a tuple needs a schema");
        }
        this.schema = schema;
        // A new array is all nulls, so every field of a fresh tuple starts null.
        this.values = storeValues ? new Object[schema.getFieldCount()] : null;
    }

    public Schema getSchema() {
        return schema;
    }

    /** Gives this tuple another schema, clearing every field. */
    void setSchema(Schema schema) {
        this.schema = schema;
        // A subclass that keeps no values here gets only the new schema, and clearing its own
        // storage is up to it.
        if (values != null) {
            values = new Object[schema.getFieldCount()];
        }
    }

    /**
     * @return whether the values of this tuple may be changed
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * @return the field of this tuple's schema that the given field stands for
     * @throws TupleException if the schema has no such field
     */
    private Field resolve(Field f) throws TupleException {
        // Rejected here so that neither lookup below has to handle a null field.
        if (f == null) {
            throw new TupleException("null field");
        }
        // Fast path: a field taken from this very schema sits at its own index, and identity
        // catches it before equals is called.
        int i = f.getIndex();
        if (i >= 0 && i < schema.getFieldCount()) {
            Field own = schema.getField(i);
            if (own == f || own.equals(f)) {
                return own;
            }
        }
        // Fallback for a field from another schema: the name must exist here and the complete type
        // must match exactly. A field "x" of type int at index 3 elsewhere finds "x" of type int
        // at index 0 here, but "x" of type long is rejected.
        int j = schema.getFieldIndex(f.getName());
        if (j >= 0 && schema.getField(j).getCompleteDataType().equals(f.getCompleteDataType())) {
            return schema.getField(j);
        }
        // The only outcome left is a field neither lookup accepts.
        throw new TupleException(Msg.format("field {0} is not in schema {1}", f, schema.toHumanString()));
    }

    private Field field(int index) throws TupleException {
        // The range is checked here because value() and store() index the array without checking.
        // With 3 fields, index 3 or -1 throws.
        if (index < 0 || index >= schema.getFieldCount()) {
            throw new TupleException(Msg.format("field index {0} out of range: the schema has {1} fields", index, schema.getFieldCount()));
        }
        return schema.getField(index);
    }

    private Field field(String name) throws TupleException {
        return schema.getField(name);
    }

    /**
     * Compares only the DataType, not the complete type, and never widens. setLong on an int field
     * throws here, while setField would take the Integer. Nested tuple schemas are checked
     * separately by setTuple.
     */
    private Field typed(Field f, DataType type) throws TupleException {
        Field own = resolve(f);
        if (own.getDataType() != type) {
            throw new TupleException(Msg.format("field \"{0}\" is of type {1}, not {2}", own.getName(), own.getDataType(), type));
        }
        return own;
    }

    /**
     * Used by every typed getter, so reading a null field throws NullValueException instead of
     * returning a default. getBooleanAsByte and getTimestampAsLong call typed instead and encode
     * null themselves.
     */
    private Field nonNull(Field f, DataType type) throws TupleException {
        Field own = typed(f, type);
        if (isNullImpl(own)) {
            throw new NullValueException(Msg.format("field \"{0}\" is null", own.getName()));
        }
        return own;
    }

    public boolean isNull(Field f) throws TupleException {
        return isNullImpl(resolve(f));
    }

    public boolean isNull(int index) throws TupleException {
        return isNullImpl(field(index));
    }

    public boolean isNull(String name) throws TupleException {
        return isNullImpl(field(name));
    }

    /** @throws IllegalArgumentException if the field is not in this tuple's schema */
    public void setNull(Field f) {
        // Turns the checked TupleException into an unchecked IllegalArgumentException, while
        // setNull(int) lets it propagate.
        try {
            setNullImpl(resolve(f));
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void setNull(int index) throws TupleException {
        setNullImpl(field(index));
    }

    /** Sets every field to null. */
    public void clear() {
        // The schema's own fields need no resolve, so setNullImpl is called directly.
        for (Field f : schema.getFields()) {
            setNullImpl(f);
        }
    }

    public boolean getBoolean(Field f) throws TupleException {
        return getBooleanImpl(nonNull(f, DataType.BOOL));
    }

    /**
     * @return a bool field as a byte: 1 for true, 0 for false, 2 for null (as the generated code reads it)
     */
    public byte getBooleanAsByte(Field f) throws TupleException {
        // The type is checked but null is not rejected, because null has its own code. A true
        // field gives 1, false gives 0, and null gives 2.
        Field own = typed(f, DataType.BOOL);
        return isNullImpl(own) ? (byte) 2 : getBooleanAsByteImpl(own);
    }

    public int getInt(Field f) throws TupleException {
        return getIntImpl(nonNull(f, DataType.INT));
    }

    public long getLong(Field f) throws TupleException {
        return getLongImpl(nonNull(f, DataType.LONG));
    }

    public long getLong(int index) throws TupleException {
        return getLong(field(index));
    }

    public double getDouble(Field f) throws TupleException {
        return getDoubleImpl(nonNull(f, DataType.DOUBLE));
    }

    public String getString(Field f) throws TupleException {
        return getStringImpl(nonNull(f, DataType.STRING));
    }

    public Timestamp getTimestamp(Field f) throws TupleException {
        return getTimestampImpl(nonNull(f, DataType.TIMESTAMP));
    }

    /**
     * @return the timestamp in its long encoding (see {@link Timestamp#getValue()}); a null field
     *         gives the null value of that encoding, {@code TimestampOps.NULL_TIMESTAMP}, as the
     *         generated code reads it
     */
    public long getTimestampAsLong(Field f) throws TupleException {
        Field own = typed(f, DataType.TIMESTAMP);
        // Null is handed back as the encoding's null value instead of throwing, so NULL_TIMESTAMP
        // is never a real timestamp here. setTimestamp(Field, long) treats it the same way.
        return isNullImpl(own) ? TimestampOps.NULL_TIMESTAMP : getTimestampAsLongImpl(own);
    }

    public ByteArrayView getBlobBuffer(Field f) throws TupleException {
        return getBlobBufferImpl(nonNull(f, DataType.BLOB));
    }

    public ByteArrayView getBlobBuffer(String name) throws TupleException {
        return getBlobBuffer(field(name));
    }

    public Tuple getTuple(Field f) throws TupleException {
        // Passes 0 as getFlags, as getValue does for tuple fields.
        return getTupleImpl(nonNull(f, DataType.TUPLE), 0);
    }

    public Tuple getTuple(int index) throws TupleException {
        return getTuple(field(index));
    }

    public List<?> getList(Field f) throws TupleException {
        return getListImpl(nonNull(f, DataType.LIST));
    }

    public Function getFunction(Field f) throws TupleException {
        return getFunctionImpl(nonNull(f, DataType.FUNCTION));
    }

    /**
     * @return the tuple of captured fields held by a capture field
     */
    public Tuple getCapture(Field f) throws TupleException {
        return getCaptureImpl(nonNull(f, DataType.CAPTURE));
    }

    /**
     * @return the value of any field as an object (Boolean, Integer, Long, Double, String,
     *         Timestamp, ByteArrayView, Tuple, List, Function), or null if the field is null
     */
    public Object getField(Field f) {
        try {
            // Resolving first makes a foreign field and a bad field alike end as an unchecked
            // IllegalArgumentException.
            return getValue(resolve(f));
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Object getValue(Field own) throws TupleException {
        // Null is tested before the switch, so no Impl getter ever runs on a null field.
        if (isNullImpl(own)) {
            return null;
        }
        // Primitive types come back boxed; the other types are returned as the Impl method gives
        // them.
        switch (own.getDataType()) {
        case BOOL:
            return Boolean.valueOf(getBooleanImpl(own));
        case INT:
            return Integer.valueOf(getIntImpl(own));
        case LONG:
            return Long.valueOf(getLongImpl(own));
        case DOUBLE:
            return Double.valueOf(getDoubleImpl(own));
        case STRING:
            return getStringImpl(own);
        case TIMESTAMP:
            return getTimestampImpl(own);
        case BLOB:
            return getBlobBufferImpl(own);
        case TUPLE:
            return getTupleImpl(own, 0);
        case LIST:
            return getListImpl(own);
        case FUNCTION:
            return getFunctionImpl(own);
        case CAPTURE:
            return getCaptureImpl(own);
        default:
            throw new TupleException("unknown data type " + own.getDataType());
        }
    }

    public Object getField(int index) throws TupleException {
        return getField(field(index));
    }

    public Object getField(String name) throws TupleException {
        return getField(field(name));
    }

    /**
     * @return the field's value as text, made by the formatter; "null" for a null field
     */
    public String getFieldAsString(Field f, TupleFormatter formatter) {
        // Goes through getField, so a field not in the schema throws IllegalArgumentException
        // before any formatting.
        Object v = getField(f);
        if (v == null) {
            return "null";
        }
        if (v instanceof Boolean) {
            return formatter.formatBool((Boolean) v);
        }
        if (v instanceof Integer) {
            return formatter.formatInt((Integer) v);
        }
        if (v instanceof Long) {
            return formatter.formatLong((Long) v);
        }
        if (v instanceof Double) {
            return formatter.formatDouble((Double) v);
        }
        if (v instanceof Timestamp) {
            return formatter.formatTimestamp((Timestamp) v);
        }
        // Nested tuples and captures, both Tuples, bypass the formatter and use the default
        // delimited text with quoted nesting.
        if (v instanceof Tuple) {
            return ((Tuple) v).toDelimitedString();
        }
        if (v instanceof List) {
            // Lists also bypass the formatter, so their elements use their own toString.
            return listString((List<?>) v, "null");
        }
        // Strings, blobs and functions use their own toString.
        return v.toString();
    }

    /**
     * @return the formatter of the values of tuples as text
     */
    public static TupleFormatter getTupleFormatter() {
        return DEFAULT_FORMATTER;
    }

    /** Turns values of the simple types into text; subclasses may format them otherwise. */
    public static class TupleFormatter {
        public String formatBool(Boolean v) {
            return v.toString();
        }

        public String formatInt(Integer v) {
            return v.toString();
        }

        public String formatLong(Long v) {
            return v.toString();
        }

        public String formatDouble(Double v) {
            return v.toString();
        }

        public String formatTimestamp(Timestamp v) {
            return v.toString();
        }
    }

    /**
     * @return the byte order in which {@link #serialize} writes
     */
    public ByteOrder getByteOrder() {
        // A subclass may override this. serialize always writes in this order, whatever order the
        // output stream has.
        return ByteOrder.nativeOrder();
    }

    /**
     * @return the number of bytes of the serialized tuple
     * @throws IllegalStateException if the tuple cannot be serialized (see {@link #serialize})
     */
    public int getTupleLength() {
        // The length is found by writing the whole tuple into a scratch buffer that starts at 64
        // bytes, so the cost grows with the tuple's size.
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(64, getByteOrder());
        try {
            ReadOnlyTupleRep.write(this, out);
        } catch (TupleException e) {
            // A failure here, such as a capture field, becomes unchecked so that the method can
            // return a plain int.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return out.getPosition();
    }

    /**
     * Appends the tuple in its binary form, in the order of {@link #getByteOrder()}: the tuple id
     * (an int, here 0), the null mask (see {@link Schema#getNullMaskSize()}), then the value of
     * each non-null field (see {@link ReadOnlyTupleRep}).
     *
     * @throws TupleException if a field cannot be serialized (a capture)
     */
    public void serialize(ByteOrderedDataOutput out) throws TupleException {
        // When the orders match, the writer puts its bytes straight into the caller's stream.
        if (out.getByteOrder() == getByteOrder()) {
            ReadOnlyTupleRep.write(this, out);
        } else {
            // Otherwise the tuple is written in its own order into a scratch buffer and the raw
            // bytes are copied over. The caller's stream never reorders them, so the result keeps
            // getByteOrder().
            ByteOrderedDataOutput tmp = new ByteOrderedDataOutput(64, getByteOrder());
            ReadOnlyTupleRep.write(this, tmp);
            out.write(tmp.getBuffer(), 0, tmp.getPosition());
        }
    }

    public void setBoolean(Field f, boolean v) throws TupleException {
        setBooleanImpl(typed(f, DataType.BOOL), v);
    }

    public void setBoolean(String name, boolean v) throws TupleException {
        setBoolean(field(name), v);
    }

    public void setInt(Field f, int v) throws TupleException {
        setIntImpl(typed(f, DataType.INT), v);
    }

    public void setInt(int index, int v) throws TupleException {
        setInt(field(index), v);
    }

    public void setLong(Field f, long v) throws TupleException {
        setLongImpl(typed(f, DataType.LONG), v);
    }

    public void setDouble(Field f, double v) throws TupleException {
        setDoubleImpl(typed(f, DataType.DOUBLE), v);
    }

    /** A null value sets the field null. */
    public void setString(Field f, CharSequence v) throws TupleException {
        // The type is checked before the null test, so setString(f, null) on a non-string field
        // still throws.
        Field own = typed(f, DataType.STRING);
        if (v == null) {
            setNullImpl(own);
        } else {
            // setStringImpl stores v.toString(), so a StringBuilder passed in is captured as it
            // stands now and later edits do not show.
            setStringImpl(own, v);
        }
    }

    public void setString(int index, CharSequence v) throws TupleException {
        setString(field(index), v);
    }

    public void setString(String name, CharSequence v) throws TupleException {
        setString(field(name), v);
    }

    /** A null value sets the field null. */
    public void setTimestamp(Field f, Timestamp v) throws TupleException {
        Field own = typed(f, DataType.TIMESTAMP);
        if (v == null) {
            setNullImpl(own);
        } else {
            setTimestampImpl(own, v);
        }
    }

    public void setTimestamp(String name, Timestamp v) throws TupleException {
        setTimestamp(field(name), v);
    }

    /**
     * Sets a timestamp from its long encoding (see {@link Timestamp#getValue()});
     * {@code TimestampOps.NULL_TIMESTAMP} sets the field null.
     */
    public void setTimestamp(Field f, long v) throws TupleException {
        Field own = typed(f, DataType.TIMESTAMP);
        // The null encoding sets the field null, so that value can never be stored as a timestamp.
        if (v == TimestampOps.NULL_TIMESTAMP) {
            setNullImpl(own);
        } else {
            setTimestampImpl(own, v);
        }
    }

    /** A null value sets the field null. */
    public void setBlobBuffer(Field f, ByteArrayView v) throws TupleException {
        Field own = typed(f, DataType.BLOB);
        if (v == null) {
            setNullImpl(own);
        } else {
            setBlobBufferImpl(own, v);
        }
    }

    /**
     * Sets a tuple field; the value's schema must have the field's field types. A null value sets
     * the field null.
     */
    public void setTuple(Field f, Tuple v) throws TupleException {
        Field own = typed(f, DataType.TUPLE);
        if (v == null) {
            setNullImpl(own);
            return;
        }
        // The nested schema comes from the field's complete type. The very same schema passes at
        // once, otherwise Schema.sameFieldTypes decides.
        checkTupleSchema(own, own.getCompleteDataType().getSchema(), v);
        // The base Impl stores the caller's tuple itself, not a copy, so later changes to v show
        // through this field.
        setTupleImpl(own, v);
    }

    public void setTuple(int index, Tuple v) throws TupleException {
        setTuple(field(index), v);
    }

    /**
     * Sets a list field. Each element must be null or a value of the list's element type (as
     * {@link #getField} returns them). A null value sets the field null.
     */
    public void setList(Field f, List<?> v) throws TupleException {
        Field own = typed(f, DataType.LIST);
        if (v == null) {
            setNullImpl(own);
            return;
        }
        // checkValue checks every element recursively and returns a new list with elements in
        // their stored class. setListImpl then keeps it read-only, so the caller's list can change
        // afterwards without effect. A list(long) field given [1, null, 2L], with 1 an Integer,
        // stores [1L, null, 2L].
        setListImpl(own, (List<?>) checkValue(own, own.getCompleteDataType(), v));
    }

    public void setList(int index, List<?> v) throws TupleException {
        setList(field(index), v);
    }

    /** A null value sets the field null. */
    public void setFunction(Field f, Function v) throws TupleException {
        Field own = typed(f, DataType.FUNCTION);
        if (v == null) {
            setNullImpl(own);
        } else {
            setFunctionImpl(own, v);
        }
    }

    /** Sets the tuple of captured fields of a capture field. A null value sets the field null. */
    public void setCapture(Field f, Tuple v) throws TupleException {
        // Unlike setTuple, no schema is checked here: any Tuple is accepted as a capture.
        Field own = typed(f, DataType.CAPTURE);
        if (v == null) {
            setNullImpl(own);
        } else {
            setCaptureImpl(own, v);
        }
    }

    /**
     * Sets any field from an object of its type (as {@link #getField} returns them); a null
     * value sets the field null. An Integer is accepted for a long or double field, a Long for a
     * double field, a CharSequence for a string and a byte[] for a blob.
     */
    public void setField(Field f, Object v) throws TupleException {
        // Resolves without typing, since the switch below picks the type from the field itself.
        Field own = resolve(f);
        if (v == null) {
            setNullImpl(own);
            return;
        }
        switch (own.getDataType()) {
        case BOOL:
            setBooleanImpl(own, ((Boolean) checkValue(own, own.getCompleteDataType(), v)).booleanValue());
            break;
        case INT:
            // checkValue has already thrown for anything but an Integer, so the cast cannot fail.
            setIntImpl(own, ((Integer) checkValue(own, own.getCompleteDataType(), v)).intValue());
            break;
        case LONG:
            // Number covers both the Integer and the Long that checkValue lets through for a long
            // field, and longValue converts either.
            setLongImpl(own, ((Number) checkValue(own, own.getCompleteDataType(), v)).longValue());
            break;
        case DOUBLE:
            setDoubleImpl(own, ((Number) checkValue(own, own.getCompleteDataType(), v)).doubleValue());
            break;
        case STRING:
            setStringImpl(own, (CharSequence) checkValue(own, own.getCompleteDataType(), v));
            break;
        case TIMESTAMP:
            setTimestampImpl(own, (Timestamp) checkValue(own, own.getCompleteDataType(), v));
            break;
        case BLOB:
            setBlobBufferImpl(own, (ByteArrayView) checkValue(own, own.getCompleteDataType(), v));
            break;
        case TUPLE:
            // Goes through setTuple, which repeats the schema check; a null result cannot reach it
            // because v was non-null.
            setTuple(own, (Tuple) checkValue(own, own.getCompleteDataType(), v));
            break;
        case LIST:
            // Goes through setList, which runs checkValue again on the list already rebuilt here;
            // the second pass rebuilds it once more.
            setList(own, (List<?>) checkValue(own, own.getCompleteDataType(), v));
            break;
        case FUNCTION:
            setFunctionImpl(own, (Function) checkValue(own, own.getCompleteDataType(), v));
            break;
        case CAPTURE:
            // Stored as given, since a capture takes any Tuple.
            setCaptureImpl(own, (Tuple) checkValue(own, own.getCompleteDataType(), v));
            break;
        default:
            throw new TupleException("unknown data type " + own.getDataType());
        }
    }

    public void setField(int index, Object v) throws TupleException {
        setField(field(index), v);
    }

    public void setField(String name, Object v) throws TupleException {
        setField(field(name), v);
    }

    /**
     * Sets a field from its text form: "null" (or null) for a null value; numbers, "true"/"false",
     * timestamps as {@link Timestamp#fromString}; a tuple as comma-separated values of its fields;
     * a list as "[a,b,...]".
     */
    public void setFromString(Field f, String text, CSV.FormatInfo formatInfo) throws TupleException {
        Field own = resolve(f);
        try {
            // Parsing and setting share the resolved field, so a parsed value always goes into the
            // field whose type chose the parser.
            setField(own, parseValue(own, own.getCompleteDataType(), text, formatInfo));
        } catch (StreamBaseException e) {
            // A TupleException passes through unchanged; any other StreamBaseException, such as
            // one from a nested createTuple, is wrapped in a TupleException.
            throw e instanceof TupleException ? (TupleException) e : new TupleException(e.getMessage(), e);
        }
    }

    private static Object parseValue(Field f, CompleteDataType type, String text, CSV.FormatInfo formatInfo) throws StreamBaseException {
        // For string fields only a Java null means null, so the text "null" becomes the
        // four-letter string. For other types " null " counts as null too.
        if (text == null || (type.getDataType() != DataType.STRING && text.trim().equals("null"))) {
            return null;
        }
        // Every type is parsed from trimmed text except STRING and BLOB, which keep the text
        // exactly as given.
        String t = text.trim();
        try {
            switch (type.getDataType()) {
            case BOOL:
                if (t.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (t.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                // Any word but true or false, in any case, falls through to the parse error below.
                break;
            case INT:
                // " 42 " gives 42. "4.2" or "99999999999" throws NumberFormatException, caught
                // below and reported with the field name.
                return Integer.valueOf(t);
            case LONG:
                return Long.valueOf(t);
            case DOUBLE:
                return Double.valueOf(t);
            case STRING:
                // Returned untrimmed, so "  a " stays "  a ".
                return text;
            case TIMESTAMP:
                return Timestamp.fromString(t);
            case BLOB:
                // The blob holds the UTF-8 bytes of the untrimmed text. An encoding failure
                // surfaces as the IOException caught below.
                return ByteArrayView.makeView(text.getBytes("UTF-8"));
            case TUPLE: {
                Schema s = type.getSchema();
                // Without formatInfo the text is split at every comma, and the -1 limit keeps
                // empty tokens: "1,,3" gives "1", "" and "3", and "1,2," gives three tokens. With
                // formatInfo, CSV rules decide.
                String[] toks = formatInfo == null ? t.split(",", -1) : CSV.readCSVLine(t, formatInfo);
                // All tokens from index 0 are handed to the nested schema, which builds the nested
                // tuple from them.
                return s.createTuple(toks, 0, toks.length, formatInfo);
            }
            case LIST: {
                // Text without both brackets falls through to the parse error.
                if (!t.startsWith("[") || !t.endsWith("]")) {
                    break;
                }
                String inner = t.substring(1, t.length() - 1).trim();
                List<Object> list = new ArrayList<Object>();
                // Inner text is trimmed first, so both "[]" and "[ ]" give an empty list and not a
                // list of one empty token.
                if (inner.length() > 0) {
                    // Elements are split at every comma, and each token is parsed recursively with
                    // the element type. For list(int), "[1, null, 3]" gives 1, null, 3, because
                    // the recursive call trims. For list(string), "[a, b]" gives "a" and " b",
                    // because strings are not trimmed.
                    for (String tok : inner.split(",", -1)) {
                        list.add(parseValue(f, type.getElementType(), tok, formatInfo));
                    }
                }
                return list;
            }
            default:
                break;
            }
        } catch (NumberFormatException e) {
            // reported below
        } catch (java.io.IOException e) {
            // Only I/O failures from the encoding or the CSV reader get their own message;
            // everything else unparsable gets the common one below.
            throw new TupleException(e.getMessage(), e);
        }
        // Reached by every break above and by a caught NumberFormatException, naming the raw text,
        // the type and the field.
        throw new TupleException(Msg.format("cannot parse \"{0}\" as {1} for field \"{2}\"", text, type.toHumanString(), f.getName()));
    }

    private static void checkTupleSchema(Field f, Schema expected, Tuple v) throws TupleException {
        // The identity test lets the usual case skip the field-by-field comparison.
        if (v.getSchema() != expected && !v.getSchema().sameFieldTypes(expected)) {
            throw new TupleException(Msg.format("field \"{0}\" takes a tuple of schema {1}, not {2}", f.getName(),
                    expected.toHumanString(), v.getSchema().toHumanString()));
        }
    }

    /**
     * @return the value, once it is found to fit the type, in the class that {@link #getField}
     *         returns for the type (an Integer for a long field becomes a Long, ...)
     */
    private static Object checkValue(Field f, CompleteDataType type, Object v) throws TupleException {
        // Lets list elements be null, and makes a null tuple or list value pass unchecked.
        if (v == null) {
            return null;
        }
        boolean ok;
        switch (type.getDataType()) {
        case BOOL:
            ok = v instanceof Boolean;
            break;
        case INT:
            ok = v instanceof Integer;
            break;
        case LONG:
            ok = v instanceof Long || v instanceof Integer;
            break;
        case DOUBLE:
            // A Float is also taken for a double field, beyond what setField's own documentation
            // lists.
            ok = v instanceof Double || v instanceof Integer || v instanceof Long || v instanceof Float;
            break;
        case STRING:
            ok = v instanceof CharSequence;
            break;
        case TIMESTAMP:
            ok = v instanceof Timestamp;
            break;
        case BLOB:
            ok = v instanceof ByteArrayView || v instanceof byte[];
            break;
        case TUPLE:
            ok = v instanceof Tuple;
            if (ok) {
                // A tuple of the wrong schema throws here with the schema message, before the
                // generic type message below.
                checkTupleSchema(f, type.getSchema(), (Tuple) v);
            }
            break;
        case LIST:
            ok = v instanceof List;
            if (ok) {
                // The list is rebuilt so that each element can be converted to its stored class.
                // Nested lists are rebuilt at every level.
                List<Object> l = new ArrayList<Object>(((List<?>) v).size());
                for (Object o : (List<?>) v) {
                    l.add(checkValue(f, type.getElementType(), o));
                }
                v = l;
            }
            break;
        case FUNCTION:
            ok = v instanceof Function;
            break;
        case CAPTURE:
            ok = v instanceof Tuple;
            // Captures take any Tuple, with no schema test.
            break;
        default:
            ok = false;
        }
        if (!ok) {
            throw new TupleException(Msg.format("field \"{0}\" of type {1} cannot hold a {2}", f.getName(), type.toHumanString(),
                    v.getClass().getSimpleName()));
        }
        // Normalizes accepted values: Integer 5 for a long becomes Long 5, Long 5 for a double
        // becomes Double 5.0, a StringBuilder becomes its String, and a byte[] becomes a view over
        // it.
        switch (type.getDataType()) {
        case LONG:
            return Long.valueOf(((Number) v).longValue());
        case DOUBLE:
            return Double.valueOf(((Number) v).doubleValue());
        case STRING:
            return v.toString();
        case BLOB:
            return v instanceof byte[] ? ByteArrayView.makeView((byte[]) v) : v;
        default:
            return v;
        }
    }

    // Generated code reads and writes fields by their index in the schema.

    public boolean getBoolean(int index) throws TupleException { return getBoolean(field(index)); }
    public byte getBooleanAsByte(int index) throws TupleException { return getBooleanAsByte(field(index)); }
    public int getInt(int index) throws TupleException { return getInt(field(index)); }
    public double getDouble(int index) throws TupleException { return getDouble(field(index)); }
    public String getString(int index) throws TupleException { return getString(field(index)); }
    public Timestamp getTimestamp(int index) throws TupleException { return getTimestamp(field(index)); }
    public long getTimestampAsLong(int index) throws TupleException { return getTimestampAsLong(field(index)); }
    public ByteArrayView getBlobBuffer(int index) throws TupleException { return getBlobBuffer(field(index)); }
    public List<?> getList(int index) throws TupleException { return getList(field(index)); }
    public Function getFunction(int index) throws TupleException { return getFunction(field(index)); }
    public Tuple getCapture(int index) throws TupleException { return getCapture(field(index)); }
    public void setBoolean(int index, boolean v) throws TupleException { setBoolean(field(index), v); }
    public void setLong(int index, long v) throws TupleException { setLong(field(index), v); }
    public void setDouble(int index, double v) throws TupleException { setDouble(field(index), v); }
    public void setTimestamp(int index, Timestamp v) throws TupleException { setTimestamp(field(index), v); }
    public void setTimestamp(int index, long v) throws TupleException { setTimestamp(field(index), v); }
    public void setBlobBuffer(int index, ByteArrayView v) throws TupleException { setBlobBuffer(field(index), v); }
    public void setFunction(int index, Function v) throws TupleException { setFunction(field(index), v); }
    public void setCapture(int index, Tuple v) throws TupleException { setCapture(field(index), v); }

    /**
     * @return a writable copy of this tuple (nested tuples are copied too)
     */
    public Tuple createWritableTuple() {
        // copyValues fills a tuple from schema.createTuple(), so the copy has the same schema and
        // every field set through setField.
        return copyValues(schema.createTuple());
    }

    /**
     * @return a copy of this tuple; this class's copies are writable
     */
    public Tuple createReadOnlyTuple() {
        return createWritableTuple();
    }

    @Override
    public Tuple clone() throws CloneNotSupportedException {
        // super.clone() is never called, so the copy gets its values through setField and no array
        // is shared. A failure comes as IllegalStateException, not CloneNotSupportedException.
        return createWritableTuple();
    }

    private Tuple copyValues(Tuple target) {
        try {
            for (Field f : schema.getFields()) {
                // The schema's own fields are read with getValue, so no resolve is needed on this
                // side.
                Object v = getValue(f);
                // Only tuple fields are copied deeply, by recursion. A capture is also a Tuple but
                // is excluded by the type test, so it is shared. A list is rebuilt by setField's
                // check, but the tuples inside it are shared.
                if (v instanceof Tuple && f.getDataType() == DataType.TUPLE) {
                    v = ((Tuple) v).createWritableTuple();
                }
                // The target's schema is this schema, so resolve finds each field by its index.
                target.setField(f, v);
            }
        } catch (TupleException e) {
            throw new IllegalStateException("copying a tuple", e);
        }
        return target;
    }

    /**
     * @return the values separated by commas, nulls as "null", nested tuples in quotes
     */
    public String toDelimitedString() {
        // Commas, "null" and quoted nested tuples, the form that setFromString's tuple parsing
        // reads back with CSV rules.
        return toDelimitedString(",", "null", true);
    }

    /**
     * @param delimiter text between two values
     * @param nullString text of a null value
     * @param quoteNested whether a nested tuple's text is put in double quotes
     */
    public String toDelimitedString(String delimiter, String nullString, boolean quoteNested) {
        StringBuilder sb = new StringBuilder();
        Field[] fs = schema.getFields();
        try {
            for (int i = 0; i < fs.length; i++) {
                if (i > 0) {
                    sb.append(delimiter);
                }
                Object v = getValue(fs[i]);
                if (v == null) {
                    sb.append(nullString);
                } else if (v instanceof Tuple) {
                    String s = ((Tuple) v).toDelimitedString(delimiter, nullString, quoteNested);
                    // Quotes inside are doubled before wrapping, CSV style. An inner "1,2" becomes
                    // "\"1,2\"", and an inner "1,\"2,3\"" becomes "\"1,\"\"2,3\"\"\"".
                    sb.append(quoteNested ? "\"" + s.replace("\"", "\"\"") + "\"" : s);
                } else if (v instanceof List) {
                    // List elements are always joined by commas, whatever delimiter is asked for.
                    sb.append(listString((List<?>) v, nullString));
                } else {
                    // Other values use their own toString, not the TupleFormatter, so delimited
                    // text can differ from getFieldAsString.
                    sb.append(v);
                }
            }
        } catch (TupleException e) {
            // A failure while reading a value becomes unchecked, so toString can fail with
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String listString(List<?> l, String nullString) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            Object o = l.get(i);
            // Tuples inside a list are put in parentheses and always use the default delimited
            // form, ignoring the caller's delimiter and null text.
            sb.append(o == null ? nullString : o instanceof List ? listString((List<?>) o, nullString) : o instanceof Tuple ? "(" + ((Tuple) o).toDelimitedString() + ")" : o.toString());
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return toDelimitedString();
    }

    /** Two tuples are equal if their schemas and all their values are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple t = (Tuple) o;
        // Different schemas make two tuples unequal even when their values print alike.
        if (!schema.equals(t.schema)) {
            return false;
        }
        try {
            for (Field f : schema.getFields()) {
                Object a = getValue(f);
                // The other tuple is read with this tuple's fields, which is sound only because
                // the schemas were found equal just above.
                Object b = t.getValue(f);
                // Values compare by equals, so doubles follow Double.equals: NaN equals NaN, and
                // 0.0 differs from -0.0.
                if (a == null ? b != null : !a.equals(b)) {
                    return false;
                }
            }
        } catch (TupleException e) {
            // A value that cannot be read makes the tuples unequal instead of throwing.
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the schema's hash and folds in each value with the factor 31, null counting
        // as 0. Tuples that equals finds equal therefore hash alike.
        int h = schema.hashCode();
        try {
            for (Field f : schema.getFields()) {
                Object v = getValue(f);
                h = h * 31 + (v == null ? 0 : v.hashCode());
            }
        } catch (TupleException e) {
            // cannot happen: the fields are the schema's own
        }
        return h;
    }

    private Object value(Field f) {
        // Assumes f is a field of this schema with an index in range, which resolve and field(int)
        // ensure before any Impl method runs.
        return values[f.getIndex()];
    }

    private void store(Field f, Object v) {
        values[f.getIndex()] = v;
    }

    protected boolean isNullImpl(Field field) {
        // A null slot is the only null marker, which is why setNullImpl just stores null.
        return value(field) == null;
    }

    protected void setNullImpl(Field field) {
        store(field, null);
    }

    protected boolean getBooleanImpl(Field field) throws TupleException {
        // The cast holds because the only writers to this slot, the setters, stored a Boolean
        // after the type check.
        return ((Boolean) value(field)).booleanValue();
    }

    protected byte getBooleanAsByteImpl(Field field) throws TupleException {
        // Maps true to 1 and false to 0; null's 2 is handled by getBooleanAsByte before this is
        // called.
        return getBooleanImpl(field) ? (byte) 1 : (byte) 0;
    }

    protected int getIntImpl(Field field) throws TupleException {
        return ((Integer) value(field)).intValue();
    }

    protected long getLongImpl(Field field) throws TupleException {
        return ((Long) value(field)).longValue();
    }

    protected double getDoubleImpl(Field field) throws TupleException {
        return ((Double) value(field)).doubleValue();
    }

    protected String getStringImpl(Field field) throws TupleException {
        return (String) value(field);
    }

    protected Timestamp getTimestampImpl(Field field) throws TupleException {
        return (Timestamp) value(field);
    }

    protected long getTimestampAsLongImpl(Field field) throws TupleException {
        // Only called on non-null fields, so getTimestampImpl never returns null here.
        return getTimestampImpl(field).getValue();
    }

    protected ByteArrayView getBlobBufferImpl(Field field) throws TupleException {
        return (ByteArrayView) value(field);
    }

    protected Tuple getTupleImpl(Field field, int getFlags) throws TupleException {
        return (Tuple) value(field);
    }

    protected List<?> getListImpl(Field field) throws TupleException {
        return (List<?>) value(field);
    }

    protected Function getFunctionImpl(Field field) throws TupleException {
        return (Function) value(field);
    }

    protected Tuple getCaptureImpl(Field field) throws TupleException {
        return (Tuple) value(field);
    }

    protected void setBooleanImpl(Field field, boolean v) throws TupleException {
        store(field, Boolean.valueOf(v));
    }

    protected void setIntImpl(Field field, int v) throws TupleException {
        store(field, Integer.valueOf(v));
    }

    protected void setLongImpl(Field field, long v) throws TupleException {
        store(field, Long.valueOf(v));
    }

    protected void setDoubleImpl(Field field, double v) throws TupleException {
        store(field, Double.valueOf(v));
    }

    protected void setStringImpl(Field field, CharSequence v) throws TupleException {
        store(field, v.toString());
    }

    protected void setTimestampImpl(Field field, Timestamp v) throws TupleException {
        store(field, v);
    }

    protected void setTimestampImpl(Field field, long v) throws TupleException {
        // The long is turned into a Timestamp by Timestamp.setValue before it is stored, so a
        // timestamp field always holds a Timestamp.
        store(field, Timestamp.setValue(v));
    }

    protected void setBlobBufferImpl(Field field, ByteArrayView v) throws TupleException {
        store(field, v);
    }

    protected void setTupleImpl(Field field, Tuple v) throws TupleException {
        store(field, v);
    }

    protected void setListImpl(Field field, List<?> v) throws TupleException {
        // Stored as a read-only view, so a list returned by getList throws on any attempt to
        // change it. setList passes a freshly built list, so the view's backing list is reachable
        // only through this wrapper.
        store(field, Collections.unmodifiableList(v));
    }

    protected void setFunctionImpl(Field field, Function v) throws TupleException {
        store(field, v);
    }

    protected void setCaptureImpl(Field field, Tuple v) throws TupleException {
        store(field, v);
    }
}
