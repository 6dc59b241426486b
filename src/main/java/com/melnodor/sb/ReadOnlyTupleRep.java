/*
 * Reads and writes the binary tuple form described above. read and reset decode the bytes eagerly
 * into a plain Tuple that becomes the wrapper's base, skip walks the same layout only to find
 * where a tuple ends, and write encodes a tuple into that layout. The private Reader pairs the
 * buffer with a ByteArrayUtils that fixes the byte order. readValue, skipValue and writeValue must
 * advance by identical amounts for every type, or every later field is read from the wrong offset.
 * Writes to the wrapper always throw.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only tuple read from its binary form. The form (written by {@link Tuple#serialize}):
 * the tuple id (an int), the null mask ({@link Schema#getNullMaskSize()} bytes, bit
 * {@code 0x80 >>> (i % 8)} of byte {@code i / 8} set when field i is null), then each non-null
 * field in order: a bool as one byte (1 or 0) padded to 4, an int as 4 bytes, a long, double
 * or timestamp (its long encoding) as 8; a string (UTF-8), blob or function (its JSON text) as an int length
 * and the bytes, padded to a whole number of 4-byte words; a nested tuple as one int of null
 * bits (bit {@code 1 << (i % 32)} set when field i is null) per 32 fields, then its non-null
 * fields; a list as an int element count, then for each element an int (1 if null, else 0)
 * followed by the element if it is not null. This is the form that the generated data classes
 * write and read (see the buffer methods of expr.type.CType). Capture fields have no binary form.
 */
public class ReadOnlyTupleRep extends TupleWrapper {

    private static final long serialVersionUID = 1L;

    /**
     * @throws TupleException if the bytes are not a tuple of the schema
     */
    public ReadOnlyTupleRep(Schema schema, byte[] buffer, int offset, ByteOrder order) throws TupleException {
        // The bytes are decoded before the superclass sees them, so a malformed buffer fails here;
        // the values are copied out, so the caller may reuse the buffer afterwards.
        super(schema, read(schema, buffer, offset, order));
    }

    /**
     * Points this tuple at another serialized tuple.
     *
     * @throws TupleException if the bytes are not a tuple of the schema
     */
    public void reset(Schema schema, byte[] buffer, int offset, ByteArrayUtils bytes) throws TupleException {
        // Unlike the constructor, this takes the ByteArrayUtils directly. The new base is fully
        // read before setBase and setSchema replace the current state, so a TupleException leaves
        // the wrapper on its previous tuple.
        Tuple t = new Tuple(schema);
        new Reader(buffer, bytes).readTuple(t, offset);
        setBase(t);
        setSchema(schema);
    }

    @Override
    Field baseField(Field field) {
        // The base is built from the same schema as this wrapper, so each field maps to itself.
        return field;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    void checkWritable() {
        throw new UnsupportedOperationException("attempting to modify a read-only tuple");
    }

    /**
     * @return a plain tuple holding the values of the serialized tuple
     */
    static Tuple read(Schema schema, byte[] buffer, int offset, ByteOrder order) throws TupleException {
        Tuple t = new Tuple(schema);
        new Reader(buffer, ByteArrayUtils.get(order)).readTuple(t, offset);
        return t;
    }

    /**
     * @return the offset after the serialized tuple of the schema at offset, found without reading
     *         its values
     * @throws TupleException if the bytes end before the tuple does
     */
    public static int skip(Schema schema, byte[] buffer, int offset, ByteOrder order) throws TupleException {
        return new Reader(buffer, ByteArrayUtils.get(order)).skipTuple(schema, offset);
    }

    /**
     * Rounds up to a multiple of 4: words(9) is 12, and words(8) stays 8.
     */
    private static int words(int n) {
        return (n + 3) & ~3;
    }

    private static boolean isNullBit(byte[] b, int maskOffset, int i) {
        // For example, field 10 is tested in byte 1 of the mask with bit 0x80 >>> 2, which is
        // 0x20.
        return (b[maskOffset + i / 8] & (0x80 >>> (i % 8))) != 0;
    }

    /** Reads values from a buffer. */
    private static final class Reader {
        private final byte[] b;
        private final ByteArrayUtils bytes;

        Reader(byte[] b, ByteArrayUtils bytes) {
            this.b = b;
            this.bytes = bytes;
        }

        /**
         * @return the offset after the tuple
         */
        int readTuple(Tuple t, int offset) throws TupleException {
            Schema s = t.getSchema();
            try {
                // The header of getHeaderSize bytes is skipped unread, so the tuple id is not
                // checked; the values start right after the null mask.
                int mask = offset + s.getHeaderSize();
                int pos = mask + s.getNullMaskSize();
                for (int i = 0; i < s.getFieldCount(); i++) {
                    if (isNullBit(b, mask, i)) {
                        continue;
                    }
                    Field f = s.getField(i);
                    // A one-element array lets readValue hand back the value, while its return
                    // value carries the next offset.
                    Object[] v = new Object[1];
                    pos = readValue(f.getCompleteDataType(), pos, v, f);
                    t.setField(f, v[0]);
                }
                return pos;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new TupleException(Msg.format("serialized tuple of schema {0} ends early", s.toHumanString()), e);
            }
        }

        int skipTuple(Schema s, int offset) throws TupleException {
            try {
                int mask = offset + s.getHeaderSize();
                int pos = mask + s.getNullMaskSize();
                for (int i = 0; i < s.getFieldCount(); i++) {
                    if (!isNullBit(b, mask, i)) {
                        pos = skipValue(s.getField(i), s.getField(i).getCompleteDataType(), pos);
                    }
                }
                // Skipping fixed-size values reads no bytes, so without this final check against
                // the buffer's length a buffer cut short inside them would go unnoticed.
                if (pos > b.length) {
                    throw new ArrayIndexOutOfBoundsException(pos);
                }
                return pos;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new TupleException(Msg.format("serialized tuple of schema {0} ends early", s.toHumanString()), e);
            }
        }

        /**
         * @return the offset after the value at pos, as {@link #readValue} reads it
         */
        private int skipValue(Field f, CompleteDataType type, int pos) throws TupleException {
            switch (type.getDataType()) {
            case BOOL:
            case INT:
                return pos + 4;
            case LONG:
            case DOUBLE:
            case TIMESTAMP:
                return pos + 8;
            case STRING:
            case BLOB:
            case FUNCTION: {
                int len = bytes.getInt(b, pos);
                // A negative length would move pos backwards, so it is rejected through the same
                // exception as a short buffer.
                if (len < 0) {
                    throw new ArrayIndexOutOfBoundsException(len);
                }
                // The length word and the data are padded together: a 5-byte string takes words(9)
                // = 12 bytes.
                return pos + words(len + 4);
            }
            case TUPLE: {
                Schema s = type.getSchema();
                int n = s.getFieldCount();
                // A nested tuple opens with one int of null bits per 32 fields. For example, 40
                // fields give 2 ints, so values start at pos + 8, and field 35's bit is 1 << 3 of
                // the int at pos + 4.
                int p = pos + 4 * ((n + 31) / 32);
                for (int i = 0; i < n; i++) {
                    if ((bytes.getInt(b, pos + 4 * (i / 32)) & (1 << (i % 32))) == 0) {
                        p = skipValue(s.getField(i), s.getField(i).getCompleteDataType(), p);
                    }
                }
                return p;
            }
            case LIST: {
                int count = bytes.getInt(b, pos);
                int p = pos + 4;
                for (int i = 0; i < count; i++) {
                    // Each element is preceded by a null marker word; a null element takes only
                    // that word.
                    boolean isNull = bytes.getInt(b, p) == 1;
                    p += 4;
                    if (!isNull) {
                        // The list's own field is passed on, since elements have no Field of their
                        // own; it is used only in the error message.
                        p = skipValue(f, type.getElementType(), p);
                    }
                }
                return p;
            }
            default:
                throw new TupleException(Msg.format("field \"{0}\" of type {1} has no binary form", f.getName(), type.toHumanString()));
            }
        }

        /**
         * Reads one value into v[0];
         * @return the offset after it
         */
        private int readValue(CompleteDataType type, int pos, Object[] v, Field f) throws TupleException {
            switch (type.getDataType()) {
            case BOOL:
                // Any non-zero first byte reads as true; the other three bytes are padding.
                v[0] = Boolean.valueOf(b[pos] != 0);
                return pos + 4;
            case INT:
                v[0] = Integer.valueOf(bytes.getInt(b, pos));
                return pos + 4;
            case LONG:
                v[0] = Long.valueOf(bytes.getLong(b, pos));
                return pos + 8;
            case DOUBLE:
                v[0] = Double.valueOf(bytes.getDouble(b, pos));
                return pos + 8;
            case TIMESTAMP:
                // Timestamps travel as the long from getValue and come back through
                // Timestamp.setValue.
                v[0] = Timestamp.setValue(bytes.getLong(b, pos));
                return pos + 8;
            case STRING: {
                int len = bytes.getInt(b, pos);
                v[0] = new String(b, pos + 4, len, StandardCharsets.UTF_8);
                return pos + words(len + 4);
            }
            case BLOB: {
                int len = bytes.getInt(b, pos);
                // The blob gets a private copy, so the result stays valid if the buffer is later
                // reused.
                v[0] = ByteArrayView.makeCopy(b, pos + 4, len);
                return pos + words(len + 4);
            }
            case FUNCTION: {
                int len = bytes.getInt(b, pos);
                // The JSON text is parsed with fastjson and turned back into a function of the
                // field's declared type.
                v[0] = TupleJSONUtil.readFunctionFromJSON(type, com.alibaba.fastjson.JSON.parse(new String(b, pos + 4, len, StandardCharsets.UTF_8)));
                return pos + words(len + 4);
            }
            case TUPLE: {
                Schema s = type.getSchema();
                int n = s.getFieldCount();
                int p = pos + 4 * ((n + 31) / 32);
                Tuple nested = new Tuple(s);
                for (int i = 0; i < n; i++) {
                    // Nested null bits count from the low bit of each word, unlike the top-level
                    // mask, which counts from 0x80 of each byte.
                    if ((bytes.getInt(b, pos + 4 * (i / 32)) & (1 << (i % 32))) != 0) {
                        continue;
                    }
                    Object[] e = new Object[1];
                    p = readValue(s.getField(i).getCompleteDataType(), p, e, s.getField(i));
                    nested.setField(s.getField(i), e[0]);
                }
                v[0] = nested;
                return p;
            }
            case LIST: {
                int count = bytes.getInt(b, pos);
                int p = pos + 4;
                List<Object> list = new ArrayList<Object>(count);
                for (int i = 0; i < count; i++) {
                    boolean isNull = bytes.getInt(b, p) == 1;
                    p += 4;
                    if (isNull) {
                        list.add(null);
                    } else {
                        Object[] e = new Object[1];
                        p = readValue(type.getElementType(), p, e, f);
                        list.add(e[0]);
                    }
                }
                v[0] = list;
                return p;
            }
            default:
                throw new TupleException(Msg.format("field \"{0}\" of type {1} has no binary form", f.getName(), type.toHumanString()));
            }
        }
    }

    /** Appends the tuple in the binary form described above (tuple id 0). */
    static void write(Tuple t, ByteOrderedDataOutput out) throws TupleException {
        // The tuple id is always written as 0; readTuple skips the header without looking at it.
        out.writeInt(0);
        writeBody(t, out);
    }

    private static void writeBody(Tuple t, ByteOrderedDataOutput out) throws TupleException {
        Schema s = t.getSchema();
        // The mask precedes the values but is built in the same loop that writes them, so its
        // bytes are reserved here and filled in by patch afterwards.
        int mask = out.getPosition();
        out.advance(s.getNullMaskSize());
        byte[] bits = new byte[s.getNullMaskSize()];
        for (int i = 0; i < s.getFieldCount(); i++) {
            Field f = s.getField(i);
            Object v = t.getField(f);
            if (v == null) {
                bits[i / 8] |= (byte) (0x80 >>> (i % 8));
            } else {
                writeValue(f.getCompleteDataType(), v, out, f);
            }
        }
        patch(out, mask, bits);
    }

    private static void patch(ByteOrderedDataOutput out, int at, byte[] bits) {
        // Returns to the end afterwards, so later writes append after the tuple rather than over
        // its values.
        int end = out.getPosition();
        out.setPosition(at);
        out.write(bits, 0, bits.length);
        out.setPosition(end);
    }

    private static void writeBytes(ByteOrderedDataOutput out, byte[] data) {
        int start = out.getPosition();
        out.writeInt(data.length);
        out.write(data, 0, data.length);
        // Padding is measured from the length word, matching the reader's words(len + 4): 5 data
        // bytes after the 4-byte length get 3 zero bytes, for 12 bytes in all.
        pad(out, start);
    }

    /** Pads with zeros so that the entry begun at start takes whole words. */
    private static void pad(ByteOrderedDataOutput out, int start) {
        // An entry that already ends on a word boundary gets no padding, so an empty string takes
        // 4 bytes.
        while (((out.getPosition() - start) & 3) != 0) {
            out.writeByte(0);
        }
    }

    private static void writeValue(CompleteDataType type, Object v, ByteOrderedDataOutput out, Field f) throws TupleException {
        switch (type.getDataType()) {
        case BOOL:
            // A bool fills a whole 4-byte word, as the reader's pos + 4 expects.
            out.writeByte(((Boolean) v).booleanValue() ? 1 : 0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            break;
        case INT:
            out.writeInt(((Integer) v).intValue());
            break;
        case LONG:
            out.writeLong(((Long) v).longValue());
            break;
        case DOUBLE:
            out.writeDouble(((Double) v).doubleValue());
            break;
        case TIMESTAMP:
            out.writeLong(((Timestamp) v).getValue());
            break;
        case STRING:
            writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
            break;
        case BLOB:
            writeBytes(out, ((ByteArrayView) v).copyBytes());
            break;
        case FUNCTION:
            writeBytes(out, TupleJSONUtil.functionToJSON((Function) v).toString().getBytes(StandardCharsets.UTF_8));
            break;
        case TUPLE: {
            Tuple t = (Tuple) v;
            Schema s = t.getSchema();
            int n = s.getFieldCount();
            // Writes one mask word per 32 fields, the last one partly used. A tuple with no fields
            // writes no mask word, as the reader's (n + 31) / 32 expects.
            for (int w = 0; w * 32 < n; w++) {
                int mask = 0;
                for (int i = w * 32; i < Math.min(n, w * 32 + 32); i++) {
                    if (t.getField(s.getField(i)) == null) {
                        mask |= 1 << (i % 32);
                    }
                }
                out.writeInt(mask);
            }
            for (int i = 0; i < n; i++) {
                Object fv = t.getField(s.getField(i));
                if (fv != null) {
                    writeValue(s.getField(i).getCompleteDataType(), fv, out, s.getField(i));
                }
            }
            break;
        }
        case LIST: {
            List<?> l = (List<?>) v;
            out.writeInt(l.size());
            for (Object e : l) {
                // The marker is 1 for a null element and 0 otherwise, matching the reader's test
                // for 1.
                out.writeInt(e == null ? 1 : 0);
                if (e != null) {
                    writeValue(type.getElementType(), e, out, f);
                }
            }
            break;
        }
        default:
            // Capture fields, and any kind without a case above, cannot be serialized; the error
            // names the field and its type.
            throw new TupleException(Msg.format("field \"{0}\" of type {1} has no binary form", f.getName(), type.toHumanString()));
        }
    }
}
