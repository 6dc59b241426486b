/*
 * Checks SchemaUtil on literal schemas without running an application. It covers capture fields
 * resolved against CapturedSchemas bindings, either flattened into the parent or nested as a
 * tuple; merging several input schemas; building a schema from parents; and the long encoding of
 * Timestamp values. Each failure case calls the method and expects one exception type, and fail()
 * catches a call that returns normally.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;

import java.util.EnumSet;

import org.junit.Test;

/**
 * Capture expansion, combining input schemas, common types and the timestamp encoding.
 */
public class SchemaUtilTest {

    /**
     * Shorthand for a field, so the schema literals below fit on one line.
     */
    private static Schema.Field f(String name, CompleteDataType t) {
        return new Schema.Field(name, t);
    }

    @Test
    public void capturesAreFlattenedOrNestedFromTheBindings() throws Exception {
        // Field c is a capture placeholder named cap, so the schema is incomplete until cap is
        // bound.
        Schema raw = new Schema(null, f("a", CompleteDataType.forInt()), f("c", CompleteDataType.forCapture("cap")));
        // hasCapture finds the capture even through the list and tuple wrappers.
        assertTrue(SchemaUtil.hasCapture(CompleteDataType.forList(CompleteDataType.forTuple(raw))));
        assertEquals("cap", SchemaUtil.findCaptures(raw).iterator().next());

        CapturedSchemas bindings = new CapturedSchemas();
        bindings.putWithSource("cap", new Schema(null, f("x", CompleteDataType.forString()), f("y", CompleteDataType.forLong())), "test");
        Schema flat = SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { raw },
                CaptureTransformStrategy.FLATTEN.getOptionsGoingOut(), bindings, "out");
        // FLATTEN splices the bound fields in place of c: a, then x and y, and c itself is gone.
        assertEquals("a x y", String.join(" ", flat.getFieldNames()));
        Schema nest = SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { raw },
                CaptureTransformStrategy.NEST.getOptionsGoingOut(), bindings, "out");
        // NEST keeps c but turns it into a tuple of the bound schema, leaving no capture behind.
        assertEquals(DataType.TUPLE, nest.getField("c").getDataType());
        assertFalse(SchemaUtil.hasCapture(nest));

        // an unbound capture, and a captured field clashing with a field of the schema
        try {
            // This call gives no binding for cap at all.
            SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { raw }, EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                    new CapturedSchemas(), "out");
            fail();
        } catch (SemanticValidationException expected) {
        }
        // Rebinding cap to a schema that has field a makes flattening produce a second a, which is
        // rejected.
        bindings.put("cap", new Schema(null, f("a", CompleteDataType.forInt())));
        try {
            SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { raw }, EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                    bindings, "out");
            fail();
        } catch (SemanticValidationException expected) {
        }
    }

    @Test
    public void inputsCombineOnlyUnderSuperset() throws Exception {
        Schema s1 = new Schema(null, f("a", CompleteDataType.forInt()), f("b", CompleteDataType.forString()));
        Schema s2 = new Schema(null, f("a", CompleteDataType.forLong()), f("c", CompleteDataType.forDouble()));
        // Under SUPERSET the result has every field of both inputs in first-seen order, and a,
        // declared int in s1 and long in s2, takes the wider type long.
        Schema union = SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { s1, s2 }, EnumSet.of(CoercionOptions.SUPERSET),
                CapturedSchemas.EMPTY, "union");
        assertEquals("a b c", String.join(" ", union.getFieldNames()));
        assertEquals(DataType.LONG, union.getField("a").getDataType());
        try {
            // Without SUPERSET, inputs whose fields differ cannot be combined.
            SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { s1, s2 }, EnumSet.noneOf(CoercionOptions.class),
                    CapturedSchemas.EMPTY, "union");
            fail();
        } catch (SemanticValidationException expected) {
        }
        // string and int have no common type, so superSetField returns null instead of throwing.
        assertNull(SchemaUtil.superSetField(f("a", CompleteDataType.forString()), f("a", CompleteDataType.forInt()),
                EnumSet.of(CoercionOptions.SUPERSET), null));
        // parent schemas come first; a repeated field name is an error
        Schema child = SchemaUtil.createSchema("child", new Schema(null, f("z", CompleteDataType.forInt())),
                java.util.Arrays.asList(s1), Location.NOWHERE);
        assertEquals("a b z", String.join(" ", child.getFieldNames()));
        assertEquals(1, child.getParentSchemas().size());
        try {
            // Using s1 both as the new fields and as the parent repeats a and b.
            SchemaUtil.createSchema("child", s1, java.util.Arrays.asList(s1), Location.NOWHERE);
            fail();
        } catch (StreamBaseException expected) {
        }
    }

    @Test
    public void timestampsKeepTheLongEncoding() throws Exception {
        Timestamp interval = Timestamp.secs(Timestamp.INTERVAL, 1.5);
        assertTrue(interval.isInterval());
        assertEquals(1500, interval.toMsecs());
        // The value holds the milliseconds shifted left one bit, with the low bit set for
        // intervals: 1500 becomes 3001.
        assertEquals((1500L << 1) | 1, interval.getValue());
        Timestamp negative = Timestamp.msecs(Timestamp.INTERVAL, -3);
        // -3 shifted gives -6, and setting the interval bit gives -5; setValue reverses this back
        // to -3 ms.
        assertEquals(-5, negative.getValue());
        assertEquals(-3, Timestamp.setValue(negative.getValue()).toMsecs());
        // The explicit +0000 offset makes the epoch parse to 0 ms whatever the local time zone.
        assertEquals(0L, Timestamp.fromString("1970-01-01 00:00:00.000+0000").toMsecs());
        try {
            Timestamp.fromString("yesterday");
            fail();
        } catch (StreamBaseException expected) {
        }
    }
}
