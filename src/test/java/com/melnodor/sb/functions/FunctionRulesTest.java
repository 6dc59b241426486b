/*
 * Calls the static run-time methods behind several expression functions directly and checks both
 * their results and their refusals. The functions convert IPv4 dotted text to and from an unsigned
 * 32-bit number, search for a substring with an optional start, fill null fields of one tuple from
 * another of the same schema down through nested tuples, and compute great-circle distance.
 * IndexOf and LastIndexOf are built as expression nodes over literal values and evaluated with no
 * input tuple.
 */
package com.melnodor.sb.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import org.junit.Test;

/**
 * The run-time rules of inet_aton/inet_ntoa, indexof/lastindexof, coalesce_tuples and
 * great_circle_distance.
 */
public class FunctionRulesTest {

    @Test
    public void inetAddressesRoundTrip() throws Exception {
        assertEquals(167772161L, InetAton.inetAton("10.0.0.1"));
        assertEquals(4294967295L, InetAton.inetAton("255.255.255.255"));
        assertEquals("10.0.0.1", InetNtoa.inetNtoa(InetAton.inetAton("10.0.0.1")));
        // The int cast makes this value negative, because 192 sets the top bit. A negative
        // argument, like this one or the -1 below, gives the text of its unsigned 32-bit reading,
        // so -1 becomes 255.255.255.255.
        assertEquals("192.168.1.200", InetNtoa.inetNtoa((int) InetAton.inetAton("192.168.1.200")));
        assertEquals("255.255.255.255", InetNtoa.inetNtoa(-1));
        // Each of these is refused: three parts or five, a part over 255, an empty part,
        // non-digits, and a leading space, which shows that no trimming is done.
        for (String bad : new String[] { "10.0.0", "10.0.0.256", "10..0.1", "a.b.c.d", "1.2.3.4.5", " 1.2.3.4" }) {
            try {
                InetAton.inetAton(bad);
                fail(bad);
            } catch (EvalException expected) {
                // refused
            }
        }
        try {
            // 2^32 needs 33 bits, one more than the largest address.
            InetNtoa.inetNtoa(1L << 32);
            fail();
        } catch (EvalException expected) {
            // more than 32 bits
        }
    }

    @Test
    public void indexOfSearchesFromTheIndex() throws Exception {
        CValue s = CValue.literal("abcabc"), c = CValue.literal("c");
        // Positions are 0-based: the first 'c' of 'abcabc' is at 2.
        assertEquals(2, new IndexOf(Location.NOWHERE, s, c).getCurrentValue(null));
        // A start of 3 skips the first 'c' and finds the one at 5.
        assertEquals(5, new IndexOf(Location.NOWHERE, s, c, CValue.literal(3)).getCurrentValue(null));
        assertEquals(-1, new IndexOf(Location.NOWHERE, s, CValue.literal("d")).getCurrentValue(null));
        assertEquals(5, new LastIndexOf(Location.NOWHERE, s, c).getCurrentValue(null));
        // lastindexof searches backward from the given index: from 4, the last 'c' at or before it
        // is at 2.
        assertEquals(2, new LastIndexOf(Location.NOWHERE, s, c, CValue.literal(4)).getCurrentValue(null));
        // A null search string makes the whole result null rather than -1.
        assertNull(new IndexOf(Location.NOWHERE, s, CValue.nullValue(com.melnodor.sb.expr.type.CType.STRING))
                .getCurrentValue(null));
    }

    @Test
    public void coalesceTuplesFillsNullFieldsDeeply() throws Exception {
        Schema inner = new Schema(null, new Schema.Field[] { new Schema.Field("x", CompleteDataType.forInt()),
                new Schema.Field("y", CompleteDataType.forInt()) });
        Schema outer = new Schema(null, new Schema.Field[] { new Schema.Field("s", CompleteDataType.forString()),
                new Schema.Field("t", CompleteDataType.forTuple(inner)) });
        Tuple a = outer.createTuple(), b = outer.createTuple(), at = inner.createTuple(), bt = inner.createTuple();
        at.setInt(0, 1);
        bt.setInt(0, 9);
        bt.setInt(1, 2);
        a.setTuple(1, at);
        b.setString(0, "from b");
        b.setTuple(1, bt);

        // a lacks s and the inner y; b supplies both. a's inner x of 1 wins over b's 9, so filling
        // happens field by field inside the nested tuple.
        Tuple c = Coalesce.coalesceTuples(a, b);
        assertEquals("from b", c.getString(outer.getField(0)));
        assertEquals(1, c.getTuple(1).getInt(inner.getField(0))); // a's own value stays
        assertEquals(2, c.getTuple(1).getInt(inner.getField(1))); // a's null taken from b
        // The result is a new tuple, and a's nested tuple still holds its null.
        assertTrue(a.getTuple(1).isNull(1)); // a itself is left as it was
        // When one side is null, the other comes back as the very same object.
        assertSame(b, Coalesce.coalesceTuples(null, b));
        assertSame(a, Coalesce.coalesceTuples(a, null));
    }

    @Test
    public void greatCircleDistanceInKilometres() {
        assertEquals(0.0, GreatCircleDistance.greatCircleDistance(51.5, -0.1, 51.5, -0.1), 1e-9);
        // a quarter of the equator, and pole to pole
        assertEquals(Math.PI * 6371.0 / 2, GreatCircleDistance.greatCircleDistance(0, 0, 0, 90), 1e-6);
        assertEquals(Math.PI * 6371.0, GreatCircleDistance.greatCircleDistance(90, 0, -90, 0), 1e-6);
    }
}
