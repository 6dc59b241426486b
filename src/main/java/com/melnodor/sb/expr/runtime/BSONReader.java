/*
 * Holds one decoded BSON value and converts it on request into the language's types. The
 * constructor decodes the blob once, and each peek method converts that stored value. Numbers and
 * booleans are interchangeable, and a value that does not fit raises EvalException. Tuples and
 * lists are converted recursively through convert, which builds a fresh reader for each nested
 * scalar.
 */
package com.melnodor.sb.expr.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the value of a BSON value blob (see {@link BSONUtil}) as a value of the language.
 */
public class BSONReader {

    /**
     * The decoded value, null for a BSON null or an empty document; it is fixed at construction.
     */
    private final Object value;

    public BSONReader(ByteArrayView item) {
        this.value = BSONUtil.value(item);
    }

    public boolean isNull() {
        return value == null;
    }

    private Number number() throws EvalException {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            // A boolean read as a number becomes 1 or 0, so true can be read as an int, long or
            // double.
            return ((Boolean) value) ? 1 : 0;
        }
        throw new EvalException(Msg.format("The BSON value {0} is not a number", value));
    }

    public int peekInt() throws EvalException {
        // Narrowed with Number.intValue, so a double 2.9 reads as 2 and a large long wraps.
        return number().intValue();
    }

    public long peekLong() throws EvalException {
        return number().longValue();
    }

    public double peekDouble() throws EvalException {
        return number().doubleValue();
    }

    public boolean peekBool() throws EvalException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any non-zero number is true; a string or a document fails in number().
        return number().doubleValue() != 0;
    }

    public Timestamp peekTimestamp() throws EvalException {
        if (value instanceof Date) {
            // A BSON date gives its milliseconds, and a number is also taken as milliseconds.
            return Timestamp.msecs(Timestamp.TIMESTAMP, ((Date) value).getTime());
        }
        return Timestamp.msecs(Timestamp.TIMESTAMP, number().longValue());
    }

    public String peekString() {
        // Documents and arrays (BasicBSONList is a BSONObject) are rendered as JSON. Anything else
        // uses String.valueOf, so a null value gives "null".
        return value instanceof BSONObject ? BSONUtil.toJSON(BSONUtil.item("", value)) : String.valueOf(value);
    }

    public ByteArrayView peekBlob() {
        if (value instanceof byte[]) {
            return ByteArrayView.makeView((byte[]) value);
        }
        // A value that is not binary is encoded again as a BSON value item, so reading any value
        // as a blob succeeds.
        return BSONUtil.item("", value);
    }

    /** A document as a tuple of the schema (fields matched by name, missing ones null). */
    public Tuple peekTuple(Schema schema) throws EvalException {
        return toTuple(value, schema);
    }

    /** An array as a list of the element type. */
    public List<Object> peekList(CompleteDataType elementType) throws EvalException {
        return toList(value, elementType);
    }

    /** A function given as its text (arguments and return type as declared). */
    public Function peekFunction(Schema argumentSchema, CompleteDataType returnType) throws EvalException {
        throw new EvalException(Msg.format("A BSON value cannot be read as a function {0} -> {1}",
                argumentSchema.toHumanString(), returnType.toHumanString()));
    }

    private static Tuple toTuple(Object v, Schema schema) throws EvalException {
        // BasicBSONList is excluded because it is also a BSONObject and an array is not read as a
        // document.
        if (!(v instanceof BSONObject) || v instanceof BasicBSONList) {
            throw new EvalException(Msg.format("The BSON value {0} is not a document", v));
        }
        BSONObject o = (BSONObject) v;
        Tuple t = schema.createTuple();
        try {
            for (Schema.Field f : schema.getFields()) {
                // Document fields not in the schema are ignored.
                if (o.containsField(f.getName())) {
                    t.setField(f.getIndex(), convert(o.get(f.getName()), f.getCompleteDataType()));
                }
            }
        } catch (com.melnodor.sb.TupleException e) {
            // A tuple error is rewrapped as EvalException.
            throw new EvalException(e);
        }
        return t;
    }

    private static List<Object> toList(Object v, CompleteDataType elementType) throws EvalException {
        if (!(v instanceof BasicBSONList)) {
            throw new EvalException(Msg.format("The BSON value {0} is not an array", v));
        }
        List<Object> ret = new ArrayList<Object>();
        // Each element is converted to the element type; one element that cannot be converted
        // fails the whole list.
        for (Object e : (BasicBSONList) v) {
            ret.add(convert(e, elementType));
        }
        return ret;
    }

    private static Object convert(Object v, CompleteDataType type) throws EvalException {
        // A BSON null converts to null whatever the target type.
        if (v == null) {
            return null;
        }
        DataType dt = type.getDataType();
        // The nested value is encoded again as a one-element item so that the peek methods above
        // can be reused on it.
        BSONReader r = new BSONReader(BSONUtil.item("", v));
        switch (dt) {
        case INT: return r.peekInt();
        case LONG: return r.peekLong();
        case DOUBLE: return r.peekDouble();
        case BOOL: return r.peekBool();
        case TIMESTAMP: return r.peekTimestamp();
        case STRING: return r.peekString();
        case BLOB: return r.peekBlob();
        // Tuples and lists recurse on the raw value, with the nested schema or element type.
        case TUPLE: return toTuple(v, type.getSchema());
        case LIST: return toList(v, type.getElementType());
        default:
            // Any other type, such as a function, cannot be read from BSON.
            throw new EvalException(Msg.format("A BSON value cannot be read as {0}", type.toHumanString()));
        }
    }
}
