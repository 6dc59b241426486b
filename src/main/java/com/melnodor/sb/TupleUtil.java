/*
 * Writes tuples as delimited lines: appendString walks the fields; appendStringForField adds the
 * delimiter and optional name and asks an optional formatter first. valueString renders the
 * default text, recursing into nested tuples and lists. randomTuple and randomValue fill fields
 * recursively from one shared Random; the setTimestamp helpers forward to the tuple.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.CSV;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helpers on tuples: writing them as delimited text, filling them with random values, setting
 * timestamps from their long encoding.
 */
public final class TupleUtil {

    /**
     * One Random shared by all callers; java.util.Random may be used from several threads.
     */
    private static final Random RANDOM = new Random();

    private TupleUtil() {
    }

    /**
     * Formats field values for a debugger view; returning null leaves a value to the default
     * formatting.
     */
    public interface DebuggerFieldFormatter {
        String formatFieldValue(Field field, Object fieldValue, CSV.FormatInfo format, boolean verbose, boolean showTupleId,
                String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings);
    }

    /** Sets a timestamp field from its long encoding (see {@link Timestamp#getValue()}). */
    public static void setTimestamp(Tuple tuple, Field field, long value) throws TupleException {
        tuple.setTimestamp(field, value);
    }

    /** Sets the timestamp field at the index from its long encoding. */
    public static void setTimestamp(Tuple tuple, int index, long value) throws TupleException {
        tuple.setTimestamp(index, value);
    }

    /**
     * Appends the tuple's values as one delimited line.
     *
     * @param verbose write each value as name=value
     * @param showTupleId unused by plain tuples, which have no id
     * @param nullString text of a null value
     * @param quoteNullStrings quote a string value that equals nullString, so that it reads back
     *        as text
     */
    public static void appendString(Tuple tuple, StringBuilder out, CSV.FormatInfo format, boolean verbose, boolean showTupleId,
            String nullString, boolean quoteNullStrings) {
        Schema schema = tuple.getSchema();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            // Plain lines use no formatter and write blobs as text, not hex.
            appendStringForField(tuple, schema, i, out, null, format, verbose, showTupleId, nullString, false, quoteNullStrings);
        }
    }

    /**
     * Appends one field's value (preceded by the delimiter unless it is the first field): the
     * formatter's text if it gives one, else the default text. Strings are quoted as CSV needs;
     * nested tuples are written as delimited text in quotes; lists as [a,b,...]; blobs as text,
     * or in hex if asked.
     */
    public static void appendStringForField(Tuple tuple, Schema schema, int index, StringBuilder out, DebuggerFieldFormatter formatter,
            CSV.FormatInfo format, boolean verbose, boolean showTupleId, String nullString, boolean hexEncodeBlobs,
            boolean quoteNullStrings) {
        Field f = schema.getField(index);
        // The delimiter goes before every field but the first, so fields must be appended in order
        // from index 0 to form a line.
        if (index > 0) {
            out.append(format.getDelimiter());
        }
        if (verbose) {
            // The name= prefix is written before the formatter is asked, so it precedes custom
            // text too.
            out.append(f.getName()).append('=');
        }
        Object v = tuple.getField(f);
        String custom = formatter == null ? null
                : formatter.formatFieldValue(f, v, format, verbose, showTupleId, nullString, hexEncodeBlobs, quoteNullStrings);
        if (custom != null) {
            out.append(custom);
            return;
        }
        out.append(valueString(f.getCompleteDataType(), v, format, verbose, showTupleId, nullString, hexEncodeBlobs, quoteNullStrings));
    }

    private static String valueString(CompleteDataType type, Object v, CSV.FormatInfo format, boolean verbose, boolean showTupleId,
            String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) {
        if (v == null) {
            // A null at any depth, even a list element, is written as nullString.
            return nullString;
        }
        StringBuilder sb = new StringBuilder();
        switch (type.getDataType()) {
        case STRING:
            // Strings go through CSV.writeField so the format's quoting applies.
            CSV.writeField(sb, format, false, (String) v, quoteNullStrings);
            return sb.toString();
        case BLOB: {
            ByteArrayView b = (ByteArrayView) v;
            if (hexEncodeBlobs) {
                for (int i = 0; i < b.length(); i++) {
                    // Masking with 0xff gives the unsigned byte, so -1 becomes "ff" and 10 becomes
                    // "0a".
                    sb.append(String.format("%02x", b.byteAt(i) & 0xff));
                }
                return sb.toString();
            }
            CSV.writeField(sb, format, false, b.asString(), quoteNullStrings);
            return sb.toString();
        }
        case TUPLE:
        case CAPTURE: {
            StringBuilder inner = new StringBuilder();
            // The nested tuple is first written as a whole line with the same format and null
            // text, then that line is written as one field.
            appendString((Tuple) v, inner, format, verbose, showTupleId, nullString, quoteNullStrings);
            CSV.writeField(sb, format, true, inner.toString(), false);
            return sb.toString();
        }
        case LIST: {
            sb.append('[');
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) {
                    // List elements are separated by commas whatever the delimiter, e.g.
                    // [1,2,null] with nullString "null".
                    sb.append(',');
                }
                sb.append(valueString(type.getElementType(), l.get(i), format, verbose, showTupleId, nullString, hexEncodeBlobs,
                        quoteNullStrings));
            }
            return sb.append(']').toString();
        }
        default:
            // Booleans, numbers, timestamps and functions use their own toString.
            return v.toString();
        }
    }

    /**
     * Fills every field of the tuple with a random value (about one in ten null); strings, blobs
     * and lists get up to maxLength elements.
     */
    public static void randomTuple(Tuple tuple, int maxLength) throws TupleException {
        for (Field f : tuple.getSchema().getFields()) {
            tuple.setField(f, randomValue(f.getCompleteDataType(), maxLength));
        }
    }

    private static Object randomValue(CompleteDataType type, int maxLength) throws TupleException {
        // Checked at every level, so list elements and nested fields can be null too.
        if (RANDOM.nextInt(10) == 0) {
            return null;
        }
        switch (type.getDataType()) {
        case BOOL:
            return Boolean.valueOf(RANDOM.nextBoolean());
        case INT:
            return Integer.valueOf(RANDOM.nextInt());
        case LONG:
            return Long.valueOf(RANDOM.nextLong());
        case DOUBLE:
            // nextInt(12) - 4 picks a power of ten from -4 to 7, so magnitudes stay below 10^7;
            // e.g. 0.5 with exponent -4 gives 0.00005, then a random sign.
            return Double.valueOf(RANDOM.nextDouble() * Math.pow(10, RANDOM.nextInt(12) - 4) * (RANDOM.nextBoolean() ? 1 : -1));
        case TIMESTAMP:
            // The 1000L makes the product long; in int, 3000000 seconds times 1000 would overflow.
            // Offsets span about 68 years either side of now.
            return Timestamp.msecs(Timestamp.TIMESTAMP, System.currentTimeMillis() + RANDOM.nextInt() * 1000L);
        case STRING: {
            // maxLength must be at least 0, as nextInt needs a positive bound; strings run from 0
            // to maxLength letters a to z.
            int n = RANDOM.nextInt(maxLength + 1);
            StringBuilder sb = new StringBuilder(n);
            for (int i = 0; i < n; i++) {
                sb.append((char) ('a' + RANDOM.nextInt(26)));
            }
            return sb.toString();
        }
        case BLOB: {
            byte[] b = new byte[RANDOM.nextInt(maxLength + 1)];
            RANDOM.nextBytes(b);
            return ByteArrayView.makeView(b);
        }
        case TUPLE: {
            Tuple t = type.getSchema().createTuple();
            // Nested tuples recurse through their own schema with the same maxLength.
            randomTuple(t, maxLength);
            return t;
        }
        case LIST: {
            int n = RANDOM.nextInt(maxLength + 1);
            List<Object> l = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++) {
                // Each element is drawn independently and may itself be null.
                l.add(randomValue(type.getElementType(), maxLength));
            }
            return l;
        }
        default:
            // functions and captures have no random values
            return null;
        }
    }
}
