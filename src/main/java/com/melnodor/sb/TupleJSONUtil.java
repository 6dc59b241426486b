/*
 * Writing walks a tuple field by field through toJSON and valueToJSON, building fastjson objects
 * or arrays and recursing into nested tuples, lists and functions, then serializes the result.
 * Reading parses the text, then fill matches an object's keys or an array's positions to the
 * schema, and fromJSON converts each value. It recurses for nested tuples, lists and function
 * environments with the same loose flag and timestamp format. Functions round-trip through
 * functionToJSON and readFunctionFromJSON, which infers a schema when none was written. All
 * methods are static and share no state.
 */
package com.melnodor.sb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.util.Msg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Converts tuples to JSON and back. A tuple is a JSON object of its fields (or, in the terse list
 * form, an array of its values in field order); a list is an array; a timestamp is its text (by the
 * given SimpleDateFormat pattern, else {@link Timestamp#toString()}); an interval its seconds as a
 * number; a blob is base64 text; a function an object of its name, text and environment.
 * <p>
 * Reading is strict by default: each key must name a field and each value must be of the field's
 * type (a whole number for an int, text for a string...). The loose readers skip unknown keys and
 * convert text and numbers between types where they can.
 */
public final class TupleJSONUtil {

    /** How tuples are written. */
    public enum Options {
        /** Write null fields (as JSON null); else they are left out of objects. */
        INCLUDE_NULL_FIELDS,
        /**
         * Write tuples as objects. This is also what the writers do without it; only
         * {@link TupleJSONUtil#toJSONListString} writes arrays of values.
         */
        PREFER_MAP
    }

    private TupleJSONUtil() {
    }

    public static String toJSONString(Tuple tuple, EnumSet<Options> options) {
        // WriteMapNullValue makes fastjson keep entries whose value is null, so whether a null
        // field appears depends only on whether toJSON put it, that is on INCLUDE_NULL_FIELDS.
        return JSON.toJSONString(toJSON(tuple, options, null), SerializerFeature.WriteMapNullValue);
    }

    public static String toJSONString(Tuple tuple, EnumSet<Options> options, String timestampFormat) {
        return JSON.toJSONString(toJSON(tuple, options, timestampFormat), SerializerFeature.WriteMapNullValue);
    }

    /**
     * @return the tuple as a JSON object of all its fields, nulls included
     */
    public static String toJSONMapString(Tuple tuple) {
        return toJSONMapString(tuple, null);
    }

    public static String toJSONMapString(Tuple tuple, String timestampFormat) {
        return toJSONString(tuple, EnumSet.of(Options.INCLUDE_NULL_FIELDS, Options.PREFER_MAP), timestampFormat);
    }

    /**
     * @return the tuple (and the tuples in it) as JSON arrays of their values, nulls included
     */
    public static String toJSONListString(Tuple tuple, String timestampFormat) {
        // With map false every nested tuple is an array as well, and every value is added, so
        // positions line up with fields.
        return JSON.toJSONString(toJSON(tuple, EnumSet.of(Options.INCLUDE_NULL_FIELDS), timestampFormat, false),
                SerializerFeature.WriteMapNullValue);
    }

    /**
     * @return the tuple as a JSONObject of its fields
     */
    public static Object toJSON(Tuple tuple, EnumSet<Options> options, String timestampFormat) {
        return toJSON(tuple, options, timestampFormat, true);
    }

    /**
     * @return the tuple as a JSONObject of its fields, or a JSONArray of its values
     */
    private static Object toJSON(Tuple tuple, EnumSet<Options> options, String timestampFormat, boolean map) {
        Schema s = tuple.getSchema();
        // The ordered JSONObject keeps insertion order, so keys come out in schema field order.
        JSONObject o = map ? new JSONObject(true) : null;
        JSONArray a = map ? null : new JSONArray();
        for (Field f : s.getFields()) {
            Object v = valueToJSON(f.getCompleteDataType(), tuple.getField(f), options, timestampFormat, map);
            if (map) {
                // A null field in object form is left out unless INCLUDE_NULL_FIELDS is set.
                if (v != null || options.contains(Options.INCLUDE_NULL_FIELDS)) {
                    o.put(f.getName(), v);
                }
            } else {
                a.add(v);
            }
        }
        return map ? o : a;
    }

    private static Object valueToJSON(CompleteDataType type, Object v, EnumSet<Options> options, String timestampFormat, boolean map) {
        if (v == null) {
            return null;
        }
        switch (type.getDataType()) {
        case TIMESTAMP: {
            Timestamp t = (Timestamp) v;
            if (t.isInterval()) {
                // An interval is written as its seconds, e.g. one of 1.5 seconds as 1.5; fromJSON
                // reads any number in a timestamp field back as an interval.
                return BigDecimal.valueOf(t.toSecs());
            }
            // A new SimpleDateFormat per call means no formatter is shared between threads; it
            // formats in the JVM's default time zone.
            return timestampFormat == null ? t.toString() : new SimpleDateFormat(timestampFormat).format(t.toDate());
        }
        case BLOB:
            return Base64.getEncoder().encodeToString(((ByteArrayView) v).copyBytes());
        case TUPLE:
        case CAPTURE:
            // A capture value is written like a nested tuple, in the same object or array form as
            // its parent.
            return toJSON((Tuple) v, options, timestampFormat, map);
        case LIST: {
            JSONArray a = new JSONArray();
            for (Object e : (List<?>) v) {
                // Each element is converted by the element type; null elements stay as null
                // entries.
                a.add(valueToJSON(type.getElementType(), e, options, timestampFormat, map));
            }
            return a;
        }
        case FUNCTION:
            return functionToJSON((Function) v);
        default:
            // Booleans, numbers and strings are handed to fastjson as they are.
            return v;
        }
    }

    /**
     * @return the function as the object that util.internal.SerializationUtil makes of a compiled
     *         function ({"name", "definition" (its whole text), "environment" (its tuple)}), with
     *         "body" for a function known by its body alone and "environmentSchema" so that the
     *         environment reads back with its exact types
     */
    public static JSONObject functionToJSON(Function f) {
        JSONObject o = new JSONObject(true);
        o.put("name", f.getName());
        o.put("definition", f.getStringRep());
        // The body is written only when there is no definition text.
        if (f.getStringRep() == null) {
            o.put("body", f.getBody());
        }
        Tuple env = f.getEnvironmentBindings();
        // The environment is written with its nulls and default timestamp text, which is how
        // readFunctionFromJSON reads it back (strict, no format).
        o.put("environment", env == null ? null : toJSON(env, EnumSet.of(Options.INCLUDE_NULL_FIELDS), null));
        if (env != null) {
            o.put("environmentSchema", SchemaJSONUtil.toJSON(env.getSchema()));
        }
        return o;
    }

    /**
     * @param json a JSON array of tuples (objects or arrays), or one tuple
     * @return the tuples of the schema the JSON describes
     * @throws StreamBaseException if the JSON is malformed or a tuple does not fit the schema
     */
    public static List<Tuple> getTuplesFromJSON(Schema schema, String json) throws StreamBaseException {
        Object parsed = parse(json);
        List<Tuple> ret = new ArrayList<Tuple>();
        // An array is read as many tuples when it is empty or its first element is an object or
        // array: [] gives no tuples, [{"a":1},{"a":2}] two. An array of scalars such as [1,"x"] is
        // one tuple in list form, and an object is one tuple.
        if (parsed instanceof JSONArray && !(((JSONArray) parsed).size() > 0 && !(((JSONArray) parsed).get(0) instanceof Map)
                && !(((JSONArray) parsed).get(0) instanceof List))) {
            for (Object o : (JSONArray) parsed) {
                Tuple t = schema.createTuple();
                // Strict reading with default timestamp text.
                fill(t, o, false, null);
                ret.add(t);
            }
        } else {
            Tuple t = schema.createTuple();
            fill(t, parsed, false, null);
            ret.add(t);
        }
        return ret;
    }

    /** Sets the tuple's fields from JSON, strictly (see the class comment); other fields become null. */
    public static void setTupleFromJSON(Tuple tuple, String json, String timestampFormat) throws StreamBaseException {
        // Clearing first is what makes fields missing from the JSON null instead of keeping
        // earlier values.
        tuple.clear();
        fill(tuple, parse(json), false, timestampFormat);
    }

    public static void setTupleFromJSONLoose(Tuple tuple, String json) throws StreamBaseException {
        setTupleFromJSONLoose(tuple, json, null);
    }

    /** Sets the tuple's fields from JSON, loosely (see the class comment); other fields become null. */
    public static void setTupleFromJSONLoose(Tuple tuple, String json, String timestampFormat) throws StreamBaseException {
        tuple.clear();
        fill(tuple, parse(json), true, timestampFormat);
    }

    /**
     * @return the value at the JSONPath in the JSON text: text as itself, anything else as JSON;
     *         null if there is nothing there
     */
    public static String jsonPath(String json, String path) {
        // Malformed JSON here surfaces as fastjson's unchecked exception, not as a TupleException.
        Object v = JSONPath.eval(JSON.parse(json), path);
        if (v == null) {
            return null;
        }
        // A string comes back unquoted; 5 gives "5" and {"a":1} gives its JSON text.
        return v instanceof String ? (String) v : JSON.toJSONString(v);
    }

    /**
     * @return the function that {@link #functionToJSON} wrote, of the given type
     */
    public static Function readFunctionFromJSON(CompleteDataType type, Object json) throws TupleException {
        // A JSON null is read as a null function.
        if (json == null) {
            return null;
        }
        if (!(json instanceof JSONObject) || type.getDataType() != DataType.FUNCTION) {
            throw new TupleException(Msg.format("not a function of type {0}: {1}", type.toHumanString(), json));
        }
        JSONObject o = (JSONObject) json;
        Tuple env = null;
        Object e = o.get("environment");
        try {
            if (e != null) {
                JSONObject envSchema = o.getJSONObject("environmentSchema");
                // Without a written schema the types are guessed from the values; e.g. {"x":1}
                // becomes a tuple with an int field x.
                Schema s = envSchema != null ? SchemaJSONUtil.schemaFromJSON(envSchema) : inferSchema(e);
                env = s.createTuple();
                // Strict, with no timestamp format, matching how functionToJSON writes the
                // environment.
                fill(env, e, false, null);
            }
        } catch (StreamBaseException ex) {
            // Environment errors, including an unreadable schema, are rethrown as TupleException,
            // keeping this method's narrower throws clause.
            throw new TupleException("invalid function environment: " + ex.getMessage(), ex);
        }
        // The cast relies on the data-type check above; a missing "definition", "body" or "name"
        // key yields null for that argument.
        return new BasicFunction((CompleteDataType.FunctionType) type, env, o.getString("definition"), o.getString("body"), o.getString("name"));
    }

    /**
     * @return a schema for a tuple written without one: the keys of an object (or f0, f1, ... for
     *         an array) with the types their values suggest
     */
    private static Schema inferSchema(Object json) {
        List<Field> fields = new ArrayList<Field>();
        if (json instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                fields.add(new Field(String.valueOf(e.getKey()), inferType(e.getValue())));
            }
        } else if (json instanceof List) {
            List<?> l = (List<?>) json;
            for (int i = 0; i < l.size(); i++) {
                // Array values get positional names: [true,"x"] gives f0 (bool) and f1 (string).
                fields.add(new Field("f" + i, inferType(l.get(i))));
            }
        }
        // JSON that is neither object nor array yields a schema with no fields.
        return new Schema(null, fields);
    }

    private static CompleteDataType inferType(Object v) {
        if (v instanceof Boolean) {
            return CompleteDataType.forBoolean();
        }
        // The order of tests matters: Integer and Long are caught before the catch-all Number, so
        // 7 is an int, 10000000000 a long and 2.5 a double.
        if (v instanceof Integer) {
            return CompleteDataType.forInt();
        }
        if (v instanceof Long || v instanceof BigInteger) {
            return CompleteDataType.forLong();
        }
        if (v instanceof Number) {
            return CompleteDataType.forDouble();
        }
        if (v instanceof Map) {
            return CompleteDataType.forTuple(inferSchema(v));
        }
        if (v instanceof List) {
            // The first non-null element fixes the element type: [null,2.5] is a list of double.
            for (Object e : (List<?>) v) {
                if (e != null) {
                    return CompleteDataType.forList(inferType(e));
                }
            }
            // An empty or all-null list shows no type and is taken as a list of string.
            return CompleteDataType.forList(CompleteDataType.forString());
        }
        // Strings and nulls become string fields.
        return CompleteDataType.forString();
    }

    /** {@link #readFunctionFromJSON}, with a failure thrown unchecked (for generated code). */
    public static Function readFunctionFromJSONCatchException(CompleteDataType type, Object json) {
        try {
            return readFunctionFromJSON(type, json);
        } catch (TupleException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object parse(String json) throws TupleException {
        try {
            return JSON.parse(json);
        } catch (JSONException e) {
            // Parse failures become TupleException, keeping the parser's message and cause.
            throw new TupleException(Msg.format("invalid JSON: {0}", e.getMessage()), e);
        }
    }

    private static void fill(Tuple t, Object json, boolean loose, String timestampFormat) throws StreamBaseException {
        Schema s = t.getSchema();
        if (json instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                String key = String.valueOf(e.getKey());
                int i = s.getFieldIndex(key);
                if (i < 0) {
                    // Unknown keys are skipped when loose and rejected when strict; fields the
                    // object doesn't mention are left unset.
                    if (loose) {
                        continue;
                    }
                    throw new TupleException(Msg.format("no field \"{0}\" in schema {1}", key, s.toHumanString()));
                }
                Field f = s.getField(i);
                t.setField(f, fromJSON(f, f.getCompleteDataType(), e.getValue(), loose, timestampFormat));
            }
        } else if (json instanceof List) {
            List<?> l = (List<?>) json;
            // More values than fields fails when strict; when loose the extras are dropped by the
            // loop bound below.
            if (l.size() > s.getFieldCount() && !loose) {
                throw new TupleException(Msg.format("{0} values for schema {1}", l.size(), s.toHumanString()));
            }
            // Fewer values than fields leaves the trailing fields unset.
            for (int i = 0; i < l.size() && i < s.getFieldCount(); i++) {
                Field f = s.getField(i);
                t.setField(f, fromJSON(f, f.getCompleteDataType(), l.get(i), loose, timestampFormat));
            }
        } else {
            // A scalar or JSON null where a tuple is expected always fails, loose or not.
            throw new TupleException(Msg.format("expected a JSON object or array for a tuple of schema {0}, found {1}", s.toHumanString(), json));
        }
    }

    private static Object fromJSON(Field f, CompleteDataType type, Object v, boolean loose, String timestampFormat) throws StreamBaseException {
        // JSON null is accepted for every field type, strict or loose.
        if (v == null) {
            return null;
        }
        switch (type.getDataType()) {
        case BOOL:
            if (v instanceof Boolean) {
                return v;
            }
            // Loose reading also takes the text true or false in any case, e.g. "TRUE".
            if (loose && v instanceof String && (((String) v).equalsIgnoreCase("true") || ((String) v).equalsIgnoreCase("false"))) {
                return Boolean.valueOf((String) v);
            }
            break;
        case INT:
        case LONG:
        case DOUBLE: {
            Number n = v instanceof Number ? (Number) v : null;
            if (n == null && loose && v instanceof String) {
                try {
                    // Loose reading parses text as a decimal after trimming, so " 42 " is read as
                    // 42.
                    n = new BigDecimal(((String) v).trim());
                } catch (NumberFormatException e) {
                    break;
                }
            }
            if (n == null) {
                break;
            }
            // A double takes any number, rounded as doubleValue gives.
            if (type.getDataType() == DataType.DOUBLE) {
                return Double.valueOf(n.doubleValue());
            }
            BigInteger whole;
            try {
                // Int and long need a whole value: 3.0 passes as 3, while 3.7 fails strict
                // reading.
                whole = (n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString())).toBigIntegerExact();
            } catch (ArithmeticException e) {
                if (!loose) {
                    break;
                }
                // Loose reading truncates toward zero instead, so 3.7 becomes 3.
                whole = BigInteger.valueOf(n.longValue());
            }
            if (type.getDataType() == DataType.INT) {
                // The range check is by bit length: 2147483647 (31 bits) fits an int, 2147483648
                // (32 bits) does not, and -2147483648 (31 bits) does.
                if (whole.bitLength() < 32) {
                    return Integer.valueOf(whole.intValue());
                }
            } else if (whole.bitLength() < 64) {
                return Long.valueOf(whole.longValue());
            }
            // Out-of-range values reach the shared error below.
            break;
        }
        case STRING:
            if (v instanceof String) {
                return v;
            }
            if (loose) {
                // Loose reading turns objects and arrays into their JSON text and other values
                // into their toString, e.g. 42 into "42".
                return v instanceof Map || v instanceof List ? JSON.toJSONString(v) : v.toString();
            }
            break;
        case TIMESTAMP:
            if (v instanceof String) {
                return parseTimestamp(f, (String) v, timestampFormat);
            }
            if (v instanceof Number) {
                // a number is an interval in seconds
                return Timestamp.secs(Timestamp.INTERVAL, ((Number) v).doubleValue());
            }
            break;
        case BLOB:
            if (v instanceof String) {
                try {
                    // Text is decoded as base64, the form the writer produces.
                    return ByteArrayView.makeView(Base64.getDecoder().decode((String) v));
                } catch (IllegalArgumentException e) {
                    if (loose) {
                        // When loose, text that is not base64 is taken as its UTF-8 bytes instead.
                        return ByteArrayView.makeView(((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
            }
            break;
        case TUPLE:
            if (v instanceof Map || v instanceof List) {
                // A nested tuple may be an object or an array, filled with the same looseness and
                // timestamp format.
                Tuple nested = type.getSchema().createTuple();
                fill(nested, v, loose, timestampFormat);
                return nested;
            }
            break;
        case LIST:
            if (v instanceof List) {
                List<Object> l = new ArrayList<Object>();
                for (Object e : (List<?>) v) {
                    // Elements are converted by the element type; errors still name the enclosing
                    // list field.
                    l.add(fromJSON(f, type.getElementType(), e, loose, timestampFormat));
                }
                return l;
            }
            break;
        case FUNCTION:
            // Function values go through readFunctionFromJSON, which has its own error message.
            return readFunctionFromJSON(type, v);
        default:
            break;
        }
        // Every case that breaks out of the switch, and any type not handled there, ends in this
        // one error.
        throw new TupleException(Msg.format("field \"{0}\" of type {1} cannot take the JSON value {2}", f.getName(),
                type.toHumanString(), JSON.toJSONString(v)));
    }

    private static Timestamp parseTimestamp(Field f, String s, String timestampFormat) throws StreamBaseException {
        if (timestampFormat == null) {
            // With no pattern the text must be in the form Timestamp.fromString reads.
            return Timestamp.fromString(s);
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat(timestampFormat);
            // Non-lenient parsing rejects out-of-range parts such as a month of 13 instead of
            // rolling them over.
            fmt.setLenient(false);
            // Text read with a pattern is an absolute timestamp in milliseconds, interpreted in
            // the JVM's default time zone.
            return Timestamp.msecs(Timestamp.TIMESTAMP, fmt.parse(s).getTime());
        } catch (ParseException e) {
            throw new TupleException(Msg.format("field \"{0}\": \"{1}\" does not match the timestamp format \"{2}\"", f.getName(), s,
                    timestampFormat), e);
        }
    }
}
