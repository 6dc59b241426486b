package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.WindowTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Aggregates over windows computed by running applications: StreamSQL tuple windows grouped by a
 * key, and EventFlow windows on a field's value.
 */
public class AggregateRunTest {

    private AppRunner runner;
    private List<Tuple> tuples;

    private void load(String select) throws StreamBaseException {
        String text = "CREATE INPUT STREAM In (k string, v double);\nCREATE OUTPUT STREAM Out;\n" + select + " INTO Out;\n";
        start(new MemoryModuleResolver("agg.ssql", text), "agg.ssql");
    }

    /** EventFlow In -> Aggregate (windows of size 10, advance 5 on v) -> Out. */
    private void loadValueWindows(String... targets) throws StreamBaseException {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("test.Agg", b -> {
            BoxIr input = b.addInputStream("In", s -> s.addField("k", DataType.STRING).addField("v", DataType.DOUBLE));
            OperatorIr agg = b.addAggregate("A", p -> p.withDimension("d", d -> d.withNbTupleSize(10)).withTargetList(tl -> {
                tl.withNone().fromInput();
                for (int i = 0; i < targets.length; i++) {
                    tl.withInclude("r" + i, targets[i]);
                }
            }));
            AggregateDimensionIr d = ((AggregateParamsIr) agg.getOpParams()).getDimensions().get(0);
            d.setType(WindowTypes.VALUE.toString());
            d.setValue("v");
            d.setAdvance("5");
            b.chain(input, agg, b.addOutputStream("Out"));
        });
        start(efb.getModuleResolver(), efb.getMainModuleName());
    }

    private void start(ModuleResolver resolver, String main) throws StreamBaseException {
        runner = new AppRunner(AppRunner.testEnv(), resolver, main);
        tuples = runner.collect("Out");
    }

    private void send(String k, double v) throws StreamBaseException {
        runner.enqueue("In", k, v);
    }

    /** @return the field values of the output tuples so far */
    private List<List<Object>> out() throws StreamBaseException {
        List<List<Object>> out = new ArrayList<List<Object>>();
        for (Tuple t : tuples) {
            out.add(AppRunner.values(t));
        }
        return out;
    }

    @After
    public void stop() throws StreamBaseException {
        if (runner != null) {
            runner.stop();
        }
    }

    @Test
    public void slidingTupleWindowsPerGroup() throws Exception {
        load("SELECT k, avg(v) AS a, count() AS n, lastval(v) AS l, sum(v) AS s, stdev(v) AS sd,"
                + " aggregatelist(v) AS al, count_distinct(v) AS cd, maxn(2, v) AS mx, minn(2, v) AS mn,"
                + " unique_ordered(v, 2, long(v)) AS uo"
                + " FROM In [SIZE 3 ADVANCE 2 TUPLES] GROUP BY k");
        send("x", 1);
        send("y", 10);
        send("x", 2);
        send("x", 3);
        assertEquals(1, tuples.size());
        assertEquals(Arrays.<Object>asList("x", 2.0, 3, 3.0, 6.0, 1.0, Arrays.asList(1.0, 2.0, 3.0), 3,
                Arrays.asList(3.0, 2.0), Arrays.asList(1.0, 2.0), Arrays.asList(1.0, 2.0)), out().get(0));
        send("y", 20);
        send("x", 3);
        send("x", 5);
        // x's second window opened with its third tuple: 3, 3, 5; y has two tuples only
        assertEquals(2, tuples.size());
        assertEquals(Arrays.<Object>asList("x", 11.0 / 3, 3, 5.0, 11.0, Math.sqrt(4.0 / 3), Arrays.asList(3.0, 3.0, 5.0), 2,
                Arrays.asList(5.0, 3.0), Arrays.asList(3.0, 3.0), Arrays.asList(3.0, 5.0)), out().get(1));
    }

    @Test
    public void streamSqlValueWindows() throws Exception {
        load("SELECT count() AS n, sum(v) AS s, openval() AS o FROM In [SIZE 10 ADVANCE 5 ON v]");
        send("x", 1);
        send("x", 2);
        send("x", 7);
        send("x", 12);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 10.0, 1.0)), out());
    }

    @Test
    public void valueWindowsOpenAlignedAndCloseOnLaterValues() throws Exception {
        loadValueWindows("count()", "sum(v)", "openval()", "closeval()", "getWindowID()");
        send("x", 1);
        send("x", 2);
        send("x", 7);
        assertEquals(0, tuples.size());
        // 12 closes [1, 11); 30 closes [6, 16) and [11, 21) and opens [21, 31) and [26, 36)
        send("x", 12);
        send("x", 30);
        send("x", 40);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 10.0, 1.0, 11.0, 0),
                Arrays.<Object>asList(2, 19.0, 6.0, 16.0, 1), Arrays.<Object>asList(1, 12.0, 11.0, 21.0, 2),
                Arrays.<Object>asList(1, 30.0, 21.0, 31.0, 3), Arrays.<Object>asList(1, 30.0, 26.0, 36.0, 4)), out());
    }
}
