/*
 * Builds In (x int, s string, e string) to a map and then to Out. The map keeps every input field
 * and adds y, the result of eval on the text in e with x and s bound. A dequeue handle subscribes
 * with a predicate and five rows are enqueued. Only the rows that pass the predicate may be read,
 * each carrying its evaluated y.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteOrder;

import org.junit.Test;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

/**
 * Expressions compiled at run time in a running server: a filtered subscription gets only the
 * tuples its predicate holds for, and eval() evaluates the text of a field on the others.
 */
public class FilteredSubscriptionTest {

    @Test
    public void filterAndEvalRunOnTheTuplesOfAStream() {
        TestServer.runOnNode(b -> {
            BoxIr map = b.addMap("Map", tlb -> tlb.withAll().fromInput()
                .withInclude("y", "eval(e, tuple(x as x, s as s), '')"));
            b.connect(b.addInputStream("In", s -> s.addField("x", DataType.INT).addField("s", DataType.STRING)
                .addField("e", DataType.STRING)), map);
            b.connect(map, b.addOutputStream("Out"));
        }, node -> {
            DequeueHandle h = node.getOrCreateDequeueHandle(new ByteString("c1".getBytes()));
            try {
                // "x + 1" yields an int, not a bool, so subscribe must throw before the valid
                // filter is tried.
                h.subscribe(new Path("default.Out"), new Path("default.Out"), "x + 1",
                    CaptureTransformStrategy.RAW);
                fail("a filter must be a bool expression");
            } catch (StreamBaseException expected) {
            }
            h.subscribe(new Path("default.Out"), new Path("default.Out"), "x > 1 && s == \"a\"",
                CaptureTransformStrategy.RAW);

            StreamInfo in = node.getContainerManager().getStreamInfo(new Path("default.In"),
                CaptureTransformStrategy.RAW);
            Schema schema = in.getProps().getSchema();
            // Against x > 1 && s == "a": (1, a) fails on x, (3, b) fails on s and (null, a) has no
            // x, leaving only 2 and 4.
            Object[][] rows = { { 1, "a" }, { 2, "a" }, { 3, "b" }, { 4, "a" }, { null, "a" } };
            for (Object[] row : rows) {
                Tuple t = schema.createTuple();
                // For the null row field 0 is left unset instead of being given a value.
                if (row[0] != null) {
                    t.setInt(0, (Integer) row[0]);
                }
                t.setString(1, (String) row[1]);
                // Every row carries the same expression text: for x = 2 it gives "a" + string(19)
                // = "a19", and for x = 4 it gives "a39".
                t.setString(2, "s + string(x * 10 - 1)");
                in.getEnqueuer().enqueue(t);
            }

            for (String expected : new String[] { "2 a19", "4 a39" }) {
                DequeueContext ctxt = new DequeueContext(2000, 1 << 16);
                assertEquals(DequeueHandle.DequeueResult.GOOD, h.dequeue(ctxt));
                assertEquals(1, ctxt.getNumTuples());
                Tuple t = new ReadOnlyTupleRep(ctxt.getStreamProperties().getSchema(), ctxt.getData(), 0,
                    ByteOrder.nativeOrder());
                // Field 3 is y, which the map places after the three input fields.
                assertEquals(expected, t.getInt(0) + " " + t.getString(3));
            }
            // The timeout shows that none of the rejected rows, the null one included, arrives
            // late.
            assertEquals(DequeueHandle.DequeueResult.TIMEOUT, h.dequeue(new DequeueContext(100, 1 << 16)));
        });
    }
}
