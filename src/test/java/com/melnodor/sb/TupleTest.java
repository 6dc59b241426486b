/*
 * Exercises Schema and Tuple directly on SCHEMA, a fixed nine-field schema, and INNER, a nested
 * tuple with one int field. It covers field lookup and schema equality, typed getters and setters
 * with their null and type errors, deep copies, delimited text and JSON parsing, and the binary
 * form read back as a read-only tuple. filled sets every field through a mix of index, name and
 * Field accessors. f returns a field of SCHEMA, or a detached int field for an unknown name, which
 * lets lookups be made to fail.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules of Schema and Tuple: typed fields, nulls, wrong types, missing fields, copies,
 * JSON and the binary form.
 */
public class TupleTest {

    private static final Schema INNER = new Schema(null, new Schema.Field("x", CompleteDataType.forInt()));

    private static final Schema SCHEMA = new Schema("s",
            new Schema.Field("b", CompleteDataType.forBoolean()),
            new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("l", CompleteDataType.forLong()),
            new Schema.Field("d", CompleteDataType.forDouble()),
            new Schema.Field("s", CompleteDataType.forString()),
            new Schema.Field("t", CompleteDataType.forTimestamp()),
            new Schema.Field("blob", CompleteDataType.forBlob()),
            new Schema.Field("tup", CompleteDataType.forTuple(INNER)),
            new Schema.Field("list", CompleteDataType.forLongList()));

    private static Schema.Field f(String name) {
        try {
            // getField throws for an unknown name. The fallback field does not belong to SCHEMA,
            // so a tuple rejects it as missing.
            return SCHEMA.getField(name);
        } catch (TupleException e) {
            return new Schema.Field(name, CompleteDataType.forInt());
        }
    }

    private static Tuple filled() throws TupleException {
        Tuple t = SCHEMA.createTuple();
        t.setBoolean(f("b"), true);
        // Index 1 is i. Setting fields by index, name and Field covers each accessor style.
        t.setInt(1, 7);
        t.setLong(f("l"), 1L << 40);
        t.setDouble(f("d"), 2.5);
        t.setString("s", "a,\"b\"");
        t.setTimestamp("t", Timestamp.msecs(Timestamp.TIMESTAMP, 1234567L));
        t.setBlobBuffer(f("blob"), ByteArrayView.makeView(new byte[] { 1, -2, 3 }));
        Tuple in = INNER.createTuple();
        in.setInt(0, 3);
        t.setTuple(f("tup"), in);
        // The list holds a null element, which must keep its place.
        t.setList(f("list"), Arrays.asList(1L, null, 3L));
        return t;
    }

    @Test
    public void schemaLooksUpFieldsByNameAndIndex() throws Exception {
        assertEquals(1, SCHEMA.getFieldIndex("i"));
        // getFieldIndex returns -1 for an unknown name, whereas getField throws.
        assertEquals(-1, SCHEMA.getFieldIndex("nope"));
        assertEquals(SCHEMA.getField(1), SCHEMA.getField("i"));
        assertEquals(DataType.INT, SCHEMA.getField("i").getDataType());
        try {
            SCHEMA.getField("nope");
            fail();
        } catch (TupleException expected) {
        }
        // equality and hashes compare field names and types, not the schema name
        Schema same = new Schema("other", SCHEMA.getFields());
        // The schema name is ignored, so the same fields under another name compare equal.
        assertEquals(SCHEMA, same);
        assertEquals(SCHEMA.getHashString(), same.getHashString());
        Schema renamed = new Schema(null, new Schema.Field("y", CompleteDataType.forInt()));
        // Renaming x to y breaks equality and changes the hash string, but sameFieldTypes still
        // holds because both schemas have a single int field.
        assertFalse(INNER.equals(renamed));
        assertTrue(INNER.sameFieldTypes(renamed));
        assertFalse(INNER.getHashString().equals(renamed.getHashString()));
        // duplicate names are rejected
        try {
            // Validation happens during construction. The anonymous subclass takes each string as
            // its own name, and the exception reports the repeated name a.
            new Schema.ValidateFieldList<String>(Arrays.asList("a", "a"), false) {
                public String getFieldName(String f) { return f; }
                public com.melnodor.sb.util.Location getFieldLocation(String f) { return null; }
                public DataType getFieldType(String f) { return DataType.INT; }
            };
            fail();
        } catch (SchemaValidationException e) {
            assertEquals("a", e.getField());
        }
    }

    @Test
    public void typedFieldsNullsAndErrors() throws Exception {
        Tuple t = filled();
        assertTrue(t.getBoolean(f("b")));
        assertEquals(7, t.getInt(f("i")));
        assertEquals(1L << 40, t.getLong(SCHEMA.getField("l")));
        assertEquals(2.5, t.getDouble(f("d")), 0);
        assertEquals("a,\"b\"", t.getString(f("s")));
        assertEquals(1234567L, t.getTimestamp(f("t")).toMsecs());
        assertEquals(3, t.getTuple(f("tup")).getInt(INNER.getField(0)));
        assertEquals(Arrays.asList(1L, null, 3L), t.getList(f("list")));

        // a new tuple is all nulls; reading a null as a value throws, getField gives null
        Tuple empty = SCHEMA.createTuple();
        assertTrue(empty.isNull("i"));
        assertNull(empty.getField("i"));
        try {
            empty.getInt(f("i"));
            fail();
        } catch (NullValueException expected) {
        }
        // A null can be set either with setNull or by setting a null string, and isNull reads it
        // back by index or by name.
        t.setNull(f("i"));
        assertTrue(t.isNull(1));
        t.setString("s", null);
        assertTrue(t.isNull("s"));

        // wrong type, wrong value class, missing field, foreign field, bad index
        expectTupleException(() -> t.getString(f("i")));
        expectTupleException(() -> t.setInt(f("d"), 1));
        // setField refuses a String for an int field rather than parsing it.
        expectTupleException(() -> t.setField("i", "text"));
        expectTupleException(() -> t.getInt(f("missing")));
        // A Field named i but typed long does not match the tuple's int field i.
        expectTupleException(() -> t.getInt(new Schema.Field("i", CompleteDataType.forLong())));
        expectTupleException(() -> t.isNull(99));
        // A tuple of SCHEMA does not fit a field of INNER's type.
        expectTupleException(() -> t.setTuple(f("tup"), SCHEMA.createTuple()));
        // A string element does not fit a list of longs.
        expectTupleException(() -> t.setList(f("list"), Arrays.asList("x")));

        // setField widens numbers to the field's type
        t.setField("l", 5);
        // The int 5 comes back as the Long 5L.
        assertEquals(5L, t.getField("l"));
        List<?> l = (List<?>) (Object) t.getList(f("list"));
        try {
            ((List<Object>) l).add(1L);
            fail("lists held by a tuple cannot be changed behind its back");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * Like Runnable but able to throw checked exceptions, so the lambdas can call tuple methods
     * directly.
     */
    interface Body {
        void run() throws Exception;
    }

    /**
     * The check passes only when the body throws TupleException. Any other exception propagates,
     * and fail's AssertionError is not caught.
     */
    private static void expectTupleException(Body b) throws Exception {
        try {
            b.run();
            fail("expected a TupleException");
        } catch (TupleException expected) {
        }
    }

    @Test
    public void copiesTextJsonAndBinaryFormKeepTheValues() throws Exception {
        Tuple t = filled();
        // d is set to null, so the copy and every later form must also carry a null.
        t.setNull(f("d"));
        Tuple copy = t.createWritableTuple();
        assertEquals(t, copy);
        // Changing the copy's nested tuple leaves the original at 3, so the copy is deep.
        copy.getTuple(f("tup")).setInt(0, 4);
        assertEquals(3, t.getTuple(f("tup")).getInt(INNER.getField(0)));

        // delimited text reads back through createTuple
        String[] toks = { "true", "7", "8", "null", "hi", "2020-01-02 03:04:05.678+0000", "null", "3", "[1,null,3]" };
        Tuple parsed = SCHEMA.createTuple(toks, 0, toks.length, com.melnodor.sb.util.CSV.DEFAULT_FORMAT);
        assertEquals(8L, parsed.getLong(f("l")));
        assertTrue(parsed.isNull("d"));
        assertEquals(Arrays.asList(1L, null, 3L), parsed.getList(f("list")));
        try {
            // Reading only three of the nine tokens, with no format, throws.
            SCHEMA.createTuple(toks, 0, 3, null);
            fail();
        } catch (TupleException expected) {
        }

        // JSON round trip, strict and loose reading
        Tuple fromJson = SCHEMA.createTuple();
        // The JSON map text parses back to an equal tuple, including the null d and the nested
        // tuple.
        TupleJSONUtil.setTupleFromJSON(fromJson, TupleJSONUtil.toJSONMapString(t), null);
        assertEquals(t, fromJson);
        // Strict reading rejects a quoted number for an int field and rejects an unknown field
        // name.
        expectTupleException(() -> TupleJSONUtil.setTupleFromJSON(SCHEMA.createTuple(), "{\"i\": \"7\"}", null));
        expectTupleException(() -> TupleJSONUtil.setTupleFromJSON(SCHEMA.createTuple(), "{\"zz\": 1}", null));
        Tuple loose = SCHEMA.createTuple();
        // Loose reading converts the string "7" to 7 and skips the unknown field zz.
        TupleJSONUtil.setTupleFromJSONLoose(loose, "{\"i\": \"7\", \"zz\": 1}");
        assertEquals(7, loose.getInt(f("i")));

        // binary form: serialize, then read back as a read-only tuple
        com.melnodor.sb.util.ByteOrderedDataOutput out = new com.melnodor.sb.util.ByteOrderedDataOutput(16, t.getByteOrder());
        // The tuple is written in its own byte order, and the bytes written must equal
        // getTupleLength.
        t.serialize(out);
        assertEquals(out.getPosition(), t.getTupleLength());
        // The bytes are read from offset 0 in the same order, giving a tuple equal to t that
        // refuses writes.
        Tuple back = SCHEMA.createReadOnlyTuple(out.getBuffer(), 0, t.getByteOrder());
        assertEquals(t, back);
        try {
            back.setInt(f("i"), 1);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        Tuple other = new ReadOnlyTupleRep(SCHEMA, out.getBuffer(), 0, ByteOrder.nativeOrder());
        assertEquals(t, other);
    }
}
