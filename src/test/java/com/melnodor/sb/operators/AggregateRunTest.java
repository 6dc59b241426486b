package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.MemoryModuleResolver;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Aggregates over windows computed by running applications: StreamSQL tuple windows grouped by a
 * key, EventFlow windows on a field's value, time windows (on a timestamp field, on arrival, closed
 * by a timer), predicate windows, emits in passing, offsets, windows of two dimensions, and the
 * window clauses PARTITION BY, VALID ALWAYS, VALID ON and PARTIAL.
 */
public class AggregateRunTest extends AppRunner.Using {

    private List<Tuple> tuples;

    private void load(String select) throws StreamBaseException {
        load("k string, v double", select);
    }

    private void load(String schema, String select) throws StreamBaseException {
        String text = "CREATE INPUT STREAM In (" + schema + ");\nCREATE OUTPUT STREAM Out;\n" + select + " INTO Out;\n";
        start(AppRunner.ssql(text));
    }

    /** EventFlow In -> Aggregate (windows of size 10, advance 5 on v) -> Out. */
    private void loadValueWindows(String... targets) throws StreamBaseException {
        StringBuilder app = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modify><add>\n"
                + "<stream name=\"In\"><schema><field name=\"k\" type=\"string\"/><field name=\"v\" type=\"double\"/>"
                + "</schema></stream>\n<box name=\"A\" type=\"aggregate\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/>"
                + "<dimension name=\"d\" type=\"VALUE\" value=\"v\" size=\"10\" advance=\"5\"/>"
                + "<target-list><item name=\"input\" selection=\"none\"/><expressions>");
        for (int i = 0; i < targets.length; i++) {
            app.append("<change action=\"include\" field=\"r" + i + "\">" + targets[i] + "</change>");
        }
        app.append("</expressions></target-list></box>\n<output-stream name=\"Out\"/>\n</add></modify>\n");
        start(new AppRunner(AppRunner.testEnv(), new MemoryModuleResolver("agg.sbapp", app), "agg.sbapp"));
    }

    private void start(AppRunner r) throws StreamBaseException {
        runner = r;
        tuples = runner.collect("Out");
    }

    private void send(String k, double v) throws StreamBaseException {
        runner.enqueue("In", k, v);
    }

    /**
     * @return the field values of the output tuples so far
     */
    private List<List<Object>> out() throws StreamBaseException {
        return AppRunner.values(tuples);
    }

    @Test
    public void slidingTupleWindowsPerGroup() throws Exception {
        load("SELECT k, avg(v) AS a, count() AS n, lastval(v) AS l, sum(v) AS s, stdev(v) AS sd,"
                + " aggregatelist(v) AS al, count_distinct(v) AS cd, _count_distinct(v) AS cdd, maxn(2, v) AS mx, minn(2, v) AS mn,"
                + " unique_ordered(v, 2, long(v)) AS uo"
                + " FROM In [SIZE 3 ADVANCE 2 TUPLES] GROUP BY k");
        send("x", 1);
        send("y", 10);
        send("x", 2);
        send("x", 3);
        assertEquals(1, tuples.size());
        assertEquals(Arrays.<Object>asList("x", 2.0, 3, 3.0, 6.0, 1.0, Arrays.asList(1.0, 2.0, 3.0), 3, 3,
                Arrays.asList(3.0, 2.0), Arrays.asList(1.0, 2.0), Arrays.asList(1.0, 2.0)), out().get(0));
        send("y", 20);
        send("x", 3);
        send("x", 5);
        // x's second window opened with its third tuple: 3, 3, 5; y has two tuples only
        assertEquals(2, tuples.size());
        assertEquals(Arrays.<Object>asList("x", 11.0 / 3, 3, 5.0, 11.0, Math.sqrt(4.0 / 3), Arrays.asList(3.0, 3.0, 5.0), 2, 2,
                Arrays.asList(5.0, 3.0), Arrays.asList(3.0, 3.0), Arrays.asList(3.0, 5.0)), out().get(1));
    }

    @Test
    public void streamSqlValueWindows() throws Exception {
        load("SELECT count() AS n, sum(v) AS s, openval() AS o FROM In [SIZE 10 ADVANCE 5 ON v]");
        send("x", 1);
        send("x", 2);
        send("x", 7);
        send("x", 12);
        // value windows are partial by default: 1 also opens [-4, 6), which 7 closes
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(2, 3.0, -4.0), Arrays.<Object>asList(3, 10.0, 1.0)), out());
    }

    @Test
    public void valueWindowsOpenAlignedAndCloseOnLaterValues() throws Exception {
        loadValueWindows("count()", "sum(v)", "openval()", "closeval()", "getWindowID()");
        send("x", 1);
        send("x", 2);
        send("x", 7);
        // the partial window [-4, 6) that 1 opened closes
        assertEquals(1, tuples.size());
        // 12 closes [1, 11); 30 closes [6, 16) and [11, 21) and opens [21, 31) and [26, 36)
        send("x", 12);
        send("x", 30);
        send("x", 40);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(2, 3.0, -4.0, 6.0, 0),
                Arrays.<Object>asList(3, 10.0, 1.0, 11.0, 1),
                Arrays.<Object>asList(2, 19.0, 6.0, 16.0, 2), Arrays.<Object>asList(1, 12.0, 11.0, 21.0, 3),
                Arrays.<Object>asList(1, 30.0, 21.0, 31.0, 4), Arrays.<Object>asList(1, 30.0, 26.0, 36.0, 5)), out());
    }

    private static Timestamp secs(double s) {
        return Timestamp.secs(Timestamp.TIMESTAMP, s);
    }

    @Test
    public void windowsOnATimestampField() throws Exception {
        load("k string, ts timestamp", "SELECT count() AS n, openval() AS o, closeval() AS c FROM In [SIZE 10 ADVANCE 5 ON ts]");
        runner.enqueue("In", "x", secs(1));
        runner.enqueue("In", "x", null);
        runner.enqueue("In", "x", secs(2));
        runner.enqueue("In", "x", secs(7));
        runner.enqueue("In", "x", secs(12));
        // a null time is not aggregated; 7 closes the partial window [-4, 6), 12 closes [1, 11)
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(2, secs(-4), secs(6)),
                Arrays.<Object>asList(3, secs(1), secs(11))), out());
    }

    @Test
    public void timeWindowsOnArrival() throws Exception {
        load("SELECT count() AS n, sum(v) AS s, openval() AS o, closeval() AS c FROM In [SIZE 1 ADVANCE 1 TIME]");
        send("x", 1);
        send("x", 2);
        Thread.sleep(1200);
        assertEquals(0, tuples.size());
        // the first tuple a second after the first window opened closes it
        send("x", 4);
        assertEquals(1, tuples.size());
        List<Object> w = out().get(0);
        assertEquals(Arrays.<Object>asList(2, 3.0), w.subList(0, 2));
        assertEquals(1000, ((Timestamp) w.get(3)).toMsecs() - ((Timestamp) w.get(2)).toMsecs());
    }

    @Test
    public void timeWindowsAlsoClosedByATimer() throws Exception {
        // the compiler property that makes time windows close on a timer is read once per process
        Field async = CompilerProperties.Appgen.class.getDeclaredField("ASYNC_TIMEOUT");
        async.setAccessible(true);
        CompilerProperties.Appgen appgen = CompilerProperties.getInstance().APPGEN;
        boolean was = async.getBoolean(appgen);
        async.setBoolean(appgen, true);
        try {
            load("SELECT k, count() AS n, sum(v) AS s FROM In [SIZE 0.5 ADVANCE 0.5 TIME] GROUP BY k");
        } finally {
            async.setBoolean(appgen, was);
        }
        send("x", 1);
        send("y", 2);
        send("x", 3);
        // no tuple comes after them: the timer closes the windows of both groups
        long end = System.currentTimeMillis() + 10000;
        while (tuples.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<List<Object>> out = out();
        out.sort((a, b) -> ((String) a.get(0)).compareTo((String) b.get(0)));
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList("x", 2, 4.0), Arrays.<Object>asList("y", 1, 2.0)), out);
        Thread.sleep(700);
        assertEquals(2, tuples.size());
    }

    @Test
    public void predicateWindows() throws Exception {
        load("SELECT count() AS n, sum(v) AS s, getOldestWindowID() AS ow FROM In"
                + " [PREDICATE OPEN ON k == 'o' EMIT ON v > 100 CLOSE ON k == 'c']");
        send("x", 1);
        send("o", 1);
        send("x", 2);
        send("o", 3);
        assertEquals(0, tuples.size());
        // both windows take 200, which emits them; c closes them, the oldest first
        send("x", 200);
        send("c", 4);
        send("x", 5);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(4, 206.0, 0), Arrays.<Object>asList(2, 203.0, 0),
                Arrays.<Object>asList(5, 210.0, 0), Arrays.<Object>asList(3, 207.0, 1)), out());
        runner.stop();
        // with no open predicate, a tuple opens a window when none is open
        load("SELECT k, count() AS n, sum(v) AS s FROM In [PREDICATE CLOSE ON count() >= 2] GROUP BY k");
        send("x", 1);
        send("y", 2);
        send("x", 3);
        send("x", 4);
        send("y", 5);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList("x", 2, 4.0), Arrays.<Object>asList("y", 2, 7.0)), out());
    }

    @Test
    public void windowsOfTwoDimensionsCloseWhenEitherCloses() throws Exception {
        load("SELECT count() AS n, sum(v) AS s, emittedByDim() AS b FROM In [SIZE 3 ADVANCE 3 TUPLES, SIZE 10 ADVANCE 10 ON v]");
        send("x", 1);
        send("x", 2);
        send("x", 3);
        // the third tuple closes [1, 11); 4 opens no window, as the next one opens at 11 on v
        send("x", 4);
        send("x", 12);
        send("x", 13);
        // 25 closes [11, 21) after two tuples
        send("x", 25);
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 6.0, "In0"), Arrays.<Object>asList(2, 25.0, "In1")), out());
        runner.stop();
        load("SELECT count() AS n, sum(v) AS s FROM In [SIZE 3 ADVANCE 3 TUPLES, PREDICATE CLOSE ON v > 100]");
        for (double v : new double[] {1, 2, 3, 4, 200, 5, 6, 7, 8}) {
            send("x", v);
        }
        // 200 closes the window 4 opened; 5 opens none, the next one opens with the sixth tuple
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 6.0), Arrays.<Object>asList(2, 204.0),
                Arrays.<Object>asList(3, 21.0)), out());
    }

    @Test
    public void windowsEmitInPassing() throws Exception {
        load("SELECT count() AS n, sum(v) AS s FROM In [SIZE 3 ADVANCE 3 TUPLES VALID EVERY 2]");
        for (int v = 1; v <= 5; v++) {
            send("x", v);
        }
        // the second tuple of a window emits it, the third closes it
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(2, 3.0), Arrays.<Object>asList(3, 6.0),
                Arrays.<Object>asList(2, 9.0)), out());
    }

    @Test
    public void windowClausesPartitionValidAndPartial() throws Exception {
        String[] windows = {"SIZE 2 ADVANCE 2 TUPLES PARTITION BY k", "VALID ALWAYS", "SIZE 3 ADVANCE 3 TUPLES VALID ALWAYS",
                "SIZE 3 ADVANCE 3 TUPLES VALID ON v > 1", "SIZE 3 ADVANCE 1 TUPLES PARTIAL TRUE",
                "SIZE 3 ADVANCE 1 TUPLES PARTIAL FALSE"};
        StringBuilder app = new StringBuilder("CREATE INPUT STREAM In (k string, v double);\n");
        for (int i = 0; i < windows.length; i++) {
            app.append("CREATE OUTPUT STREAM Out" + i + ";\nSELECT lastval(k) AS lk, count() AS n, sum(v) AS s FROM In ["
                    + windows[i] + "] INTO Out" + i + ";\n");
        }
        runner = AppRunner.ssql(app.toString());
        List<List<Tuple>> outs = new java.util.ArrayList<>();
        for (int i = 0; i < windows.length; i++) {
            outs.add(runner.collect("Out" + i));
        }
        String[] ks = {"a", "b", "a", "b", "a", "b"};
        double[] vs = {1, 2, 3, 0, 5, 6};
        for (int i = 0; i < ks.length; i++) {
            send(ks[i], vs[i]);
        }
        String[] expected = {
                // each k's windows of its own tuples
                "[[a, 2, 4.0], [b, 2, 2.0]]",
                // every tuple emits the window, which never closes
                "[[a, 1, 1.0], [b, 2, 3.0], [a, 3, 6.0], [b, 4, 6.0], [a, 5, 11.0], [b, 6, 17.0]]",
                "[[a, 1, 1.0], [b, 2, 3.0], [a, 3, 6.0], [b, 1, 0.0], [a, 2, 5.0], [b, 3, 11.0]]",
                // a tuple over 1 emits the window, its third closes it
                "[[b, 2, 3.0], [a, 3, 6.0], [a, 2, 5.0], [b, 3, 11.0]]",
                // the first tuple also opens the windows that would hold it, of one and of two tuples
                "[[a, 1, 1.0], [b, 2, 3.0], [a, 3, 6.0], [b, 3, 5.0], [a, 3, 8.0], [b, 3, 11.0]]",
                "[[a, 3, 6.0], [b, 3, 5.0], [a, 3, 8.0], [b, 3, 11.0]]"};
        for (int i = 0; i < windows.length; i++) {
            assertEquals(windows[i], expected[i], AppRunner.values(outs.get(i)).toString());
        }
    }

    @Test
    public void windowsOpenAtTheOffset() throws Exception {
        load("k string, i int", "SELECT count() AS n, openval() AS o FROM In [SIZE 10 ADVANCE 5 ON i OFFSET 2]");
        // 9 opens the windows that hold it: [2, 12) and [7, 17)
        for (int i : new int[] {9, 13, 18}) {
            runner.enqueue("In", "x", i);
        }
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(1, 2), Arrays.<Object>asList(2, 7)), out());
    }

    @Test
    public void twoSelectsWithUnaliasedWindowsOnOneStream() throws Exception {
        runner = AppRunner.ssql("CREATE INPUT STREAM In (k string, v double);\nCREATE OUTPUT STREAM Out;\n"
                + "CREATE OUTPUT STREAM Out2;\nSELECT sum(v) AS s FROM In [SIZE 2 ADVANCE 2 TUPLES] INTO Out;\n"
                + "SELECT count() AS n, max(v) AS m FROM In [SIZE 3 ADVANCE 3 TUPLES] INTO Out2;\n");
        tuples = runner.collect("Out");
        List<Tuple> other = runner.collect("Out2");
        for (double v : new double[] {1, 2, 3, 4, 5, 6}) {
            send("x", v);
        }
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3.0), Arrays.<Object>asList(7.0),
                Arrays.<Object>asList(11.0)), out());
        assertEquals(Arrays.<Object>asList(Arrays.<Object>asList(3, 3.0), Arrays.<Object>asList(3, 6.0)),
                AppRunner.values(other));
    }

    @Test
    public void correlationAndRankOverATupleWindow() throws Exception {
        load("k string, v double, w double", "SELECT correlation_coefficient(v, w) AS c, rank(v) AS r"
                + " FROM In [SIZE 3 ADVANCE 3 TUPLES]");
        runner.enqueue("In", "x", 3.0, 6.0);
        runner.enqueue("In", "x", 1.0, 2.0);
        runner.enqueue("In", "x", 2.0, 4.0);
        assertEquals(1, tuples.size());
        assertEquals(1.0, (Double) out().get(0).get(0), 1e-9);
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), out().get(0).get(1));
    }
}
