/*
 * Tests joins of two input streams by running them in a container and checking the rows on their
 * output. The same tuple-window join is loaded both as StreamSQL (JOIN) and as an EventFlow box
 * (BOX with its predicate filled in), and checkWindowJoin holds both to the same rows. Other tests
 * cover VJOIN on a range of values and a join by values assembled with
 * EventFlowApplicationBuilder. loadError returns the location and message of the failure that
 * keeps a faulty application from loading. runner, collect and enqueue come from the
 * AppRunner.Using base.
 */
package com.melnodor.sb.operators;

import static com.melnodor.sb.containers.AppRunner.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.typecheck.JoinTypecheckInfo.JoinByType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Path;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Joins of two streams run in a container: StreamSQL window joins and VJOIN, EventFlow join boxes
 * (read from XML and built with AppIrBuilder.addJoin), and the errors that keep a join from loading.
 */
public class JoinRunTest extends AppRunner.Using {

    private static final String STREAMS = "CREATE INPUT STREAM L (k int, x string);\n"
            + "CREATE INPUT STREAM R (k int, y double);\nCREATE OUTPUT STREAM J;\n";

    /**
     * Each side keeps its last 3 tuples, and an arriving tuple is matched against the other side's
     * window.
     */
    private static final String JOIN = STREAMS
            + "SELECT l.k, l.x, r.y FROM L AS l [SIZE 3 TUPLES], R AS r [SIZE 3 TUPLES] WHERE l.k == r.k INTO J;\n";

    /** The join of JOIN as an EventFlow join box; PREDICATE stands for its predicate. */
    private static final String BOX = "<modify><add>\n"
            + "<stream name=\"L\"><schema><field name=\"k\" type=\"int\"/><field name=\"x\" type=\"string\"/></schema></stream>\n"
            + "<stream name=\"R\"><schema><field name=\"k\" type=\"int\"/><field name=\"y\" type=\"double\"/></schema></stream>\n"
            + "<box name=\"Join\" type=\"join\"><input port=\"1\" stream=\"L\"/><input port=\"2\" stream=\"R\"/>\n"
            + "<output port=\"1\" stream=\"J\"/><param name=\"join-by\" value=\"tuples\"/>\n"
            + "<param name=\"left-window-size\" value=\"3\"/><param name=\"right-window-size\" value=\"3\"/>\n"
            + "<param name=\"predicate\" value=\"PREDICATE\"/>\n"
            + "<param name=\"expression.1\" value=\"left.k\"/><param name=\"expression-name.1\" value=\"k\"/>\n"
            + "<param name=\"expression.2\" value=\"x\"/>\n"
            + "<param name=\"expression.3\" value=\"input2.y\"/><param name=\"expression-name.3\" value=\"y\"/>\n"
            + "</box><output-stream name=\"J\"/></add></modify>\n";

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    /**
     * Serves the given XML from memory as test.sbapp.
     */
    private static AppRunner eventFlow(String xml) throws StreamBaseException {
        return new AppRunner(AppRunner.testEnv(), new MemoryModuleResolver("test.sbapp", xml), "test.sbapp");
    }

    /**
     * Enqueues run 1's tuples; R(1, 11.0) finds nothing, L(1, a) having left L's window of 3.
     */
    private void checkWindowJoin() throws StreamBaseException {
        // Collected before enqueuing, so every join row is kept.
        List<Tuple> out = collect("J");
        enqueue("L", 1, "a");
        enqueue("L", 2, "b");
        enqueue("R", 2, 20.0);
        enqueue("R", 1, 10.0);
        enqueue("R", 3, 30.0);
        // R(2) matched L(2, b) and R(1, 10.0) matched L(1, a), while R(3) found no L; now L(3, c)
        // finds R(3, 30.0), and L(4, d) pushes L(1, a) out of L's window.
        enqueue("L", 3, "c");
        enqueue("L", 4, "d");
        enqueue("R", 1, 11.0);
        assertEquals(list(list(2, "b", 20.0), list(1, "a", 10.0), list(3, "c", 30.0)), values(out));
    }

    @Test
    public void streamSqlWindowJoinMatchesTheOtherSidesWindow() throws Exception {
        runner = AppRunner.ssql(JOIN);
        checkWindowJoin();
    }

    @Test
    public void eventFlowJoinBoxJoinsAsTheStreamSqlJoin() throws Exception {
        // The box's predicate names the sides as left and right.
        runner = eventFlow(BOX.replace("PREDICATE", "left.k == right.k"));
        checkWindowJoin();
    }

    @Test
    public void vjoinMatchesARangeOfTheLeftFields() throws Exception {
        runner = AppRunner.ssql("CREATE INPUT STREAM L (k int, lo double, hi double);\n"
                + "CREATE INPUT STREAM R (k int, v double);\nCREATE OUTPUT STREAM V;\nCREATE OUTPUT STREAM W;\n"
                + "VJOIN L, R ON v BETWEEN lo 1 AND hi 2 SELECT L.k AS lk, v WHERE L.k == R.k SIZE 10 INTO V;\n"
                + "VJOIN L, R ON v BETWEEN lo 0 AND hi 0 SELECT L.k AS lk, v SIZE 5.0 INTO W;\n");
        List<Tuple> v = collect("V");
        List<Tuple> w = collect("W");
        enqueue("L", 1, 10.0, 20.0);
        // With lo 10 and hi 20, V accepts v from 9 to 22 for the same k: 15, 9.5 and 22 match,
        // while 8.5 and 22.5 do not.
        for (double d : new double[] { 15, 9.5, 8.5, 22, 22.5 }) {
            enqueue("R", 1, d);
        }
        enqueue("R", 2, 16.0);
        // v in [lo - 1, hi + 2] and the same k; by values, 22 takes L(1) (lo 10) out of the window
        assertEquals(list(list(1, 15.0), list(1, 9.5), list(1, 22.0)), values(v));
        // W has no offsets and no key test, so 15 is the only value in [10, 20] among the first
        // five; R(2, 16.0) is also in range, yet it yields no row.
        assertEquals(list(list(1, 15.0)), values(w));
    }

    @Test
    public void joinByValuesLeavesOutOldValuesNullsAndTimedOutTuples() throws Exception {
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.Join", b -> {
            OperatorIr j = b.addJoin("Join", 2, JoinByType.VALUES, "left.k == right.k", 1, true, 10, 10, StorageMethod.HEAP);
            JoinParamsIr p = (JoinParamsIr) j.getOpParams();
            // Both sides are ordered on their t field, which is what makes 12 more than 10 past 0.
            p.setOrderOnFieldLeft("t");
            p.setOrderOnFieldRight("t");
            // The output fields take these prefixes, l_ for the left input and r_ for the right,
            // as the schema check at the end shows.
            p.setDeltaInputPrefix(Arrays.asList(LocatedString.wrap("l_"), LocatedString.wrap("r_")));
            b.connect(b.addInputStream("L", s -> s.addField("k", DataType.INT).addField("t", DataType.DOUBLE)), j);
            // R feeds the join's second port.
            b.connect(b.addInputStream("R", s -> s.addField("k", DataType.INT).addField("t", DataType.DOUBLE)), 1, j, 2);
            b.connect(j, b.addOutputStream("J"));
        }));
        List<Tuple> out = collect("J");
        enqueue("L", 1, 0.0);
        enqueue("R", 1, 5.0);
        enqueue("L", 1, null);
        // 12 is more than 10 past 0: L(1, 0) leaves
        enqueue("R", 1, 12.0);
        // 12.5 joins both R(1, 5.0), which is 7.5 behind, and R(1, 12.0), giving two rows in the
        // order of R's arrival.
        enqueue("L", 1, 12.5);
        Thread.sleep(1200);
        // the timeout of a second took every tuple out
        enqueue("L", 1, 13.0);
        assertEquals(list(list(1, 0.0, 1, 5.0), list(1, 12.5, 1, 5.0), list(1, 12.5, 1, 12.0)), values(out));
        // The output schema is read with nested fields flattened, so the prefixed names are listed
        // left side first.
        Schema schema = runner.container.getModule().getMetaData().getStream(new Path("J"),
                CaptureTransformStrategy.FLATTEN).getProps().getSchema();
        assertEquals(list("l_k", "l_t", "r_k", "r_t"), list((Object[]) schema.getFieldNames()));
    }

    /**
     * @return the place and the message of the error that keeps the application from loading
     */
    private static String loadError(AppRunnerMaker maker) {
        try {
            // An application that loads is stopped at once, and the test then fails.
            maker.make().stop();
        } catch (StreamBaseException e) {
            return e.getLocation().toHumanReadableString() + ": " + e.getMessage();
        }
        // fail throws, so the return after it never runs.
        fail("the application loaded");
        return null;
    }

    /**
     * Declared here because making an AppRunner throws a checked StreamBaseException, which a
     * Supplier cannot pass on.
     */
    private interface AppRunnerMaker {
        AppRunner make() throws StreamBaseException;
    }

    @Test
    public void joinsThatDoNotTypecheckSayWhere() throws Exception {
        String unknown = loadError(() -> eventFlow(BOX.replace("PREDICATE", "left.k == right.z")));
        assertTrue(unknown, unknown.contains("line 7:") && unknown.contains("Unable to find variable right.z"));
        String mixed = loadError(() -> AppRunner.ssql(JOIN.replace("[SIZE 3 TUPLES] WHERE", "[SIZE 3 ON y] WHERE")));
        assertTrue(mixed, mixed.contains("line 4:51") && mixed.contains("both of tuples or both on a field's values"));
        // Both windows are on values, but L's x is a string.
        String order = loadError(() -> AppRunner.ssql(STREAMS
                + "SELECT l.k FROM L AS l [SIZE 3 ON x], R AS r [SIZE 3 ON y] INTO J;\n"));
        assertTrue(order, order.contains("line 4:") && order.contains("is of type string, not a number or a timestamp"));
        // The VJOIN has no SIZE clause.
        String size = loadError(() -> AppRunner.ssql(STREAMS + "VJOIN L, R ON y BETWEEN k 0 AND k 1 SELECT x INTO J;\n"));
        assertTrue(size, size.contains("line 4:") && size.contains("A VJOIN needs a SIZE"));
    }
}
