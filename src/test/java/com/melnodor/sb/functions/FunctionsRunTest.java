/*
 * Checks built-in expression functions by building a running application In -> Map -> Out in which
 * each expression becomes an output field r0, r1 and so on, then enqueuing one input tuple and
 * comparing the values that come out. load must run before run or assertFails, since it creates
 * the runner and the collected list they read. Tests that load a second application stop the
 * current runner first. Two tests compile StreamSQL through AppRunner.ssql instead, and one
 * installs its own time service to observe what the time functions pass on.
 */
package com.melnodor.sb.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Functions of each group computed by a Map of a running application, In(a int, s string, d
 * double, js string) -> Map (r0, r1, ... = the expressions) -> Out.
 */
public class FunctionsRunTest extends AppRunner.Using {

    /**
     * The list returned by runner.collect("Out"), which fills as tuples reach the output stream;
     * run clears it and reads from it, and the StreamSQL tests reassign it to their own stream.
     */
    private List<Tuple> out;

    private void load(String... exprs) throws StreamBaseException {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("test.Functions", b -> {
            BoxIr input = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("s", DataType.STRING)
                    .addField("d", DataType.DOUBLE).addField("js", DataType.STRING));
            OperatorIr map = b.addMap("M", tl -> {
                // Selecting none of the input fields leaves only r0..rn in the output, so index i
                // of the values returned by run is the result of exprs[i]; the first test passes
                // 20 expressions and expects exactly 20 values.
                tl.withNone().fromInput();
                for (int i = 0; i < exprs.length; i++) {
                    tl.withInclude("r" + i, exprs[i]);
                }
            });
            // Links the three boxes in order, so each tuple on In passes through the Map before
            // reaching Out.
            b.chain(input, map, b.addOutputStream("Out"));
        });
        runner = new AppRunner(AppRunner.testEnv(), efb);
        out = runner.collect("Out");
    }

    /**
     * @return the values of the output tuple for the input (a, s, d, js)
     */
    private List<Object> run(int a, String s, double d, String js) throws StreamBaseException {
        // Clearing first makes the size check count only the tuple produced by this call; the
        // check right after enqueue relies on that tuple having arrived by the time enqueue
        // returns.
        out.clear();
        runner.enqueue("In", a, s, d, js);
        assertEquals(1, out.size());
        return AppRunner.values(out.get(0));
    }

    /**
     * d is fixed at 1.0 because none of the failing expressions use it. The AssertionError thrown
     * by fail is not an EvalException, so it escapes the catch and the test fails when no error
     * occurs.
     */
    private void assertFails(int a, String s, String js, String message) throws StreamBaseException {
        try {
            run(a, s, 1.0, js);
            fail(message);
        } catch (EvalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void stringsListsTimeMathAndConversions() throws Exception {
        load("split(s, ',')", "regexsplit(s, '[,b]+')", "substr(s, 1, 2)",
                "strftime('%Y-%m-%d %H:%M', timestamp('2020-01-02 03:04:05'))",
                "maplist(function (x int) { x * 2 }, list(a, 2))",
                "foldleft(function (acc int, x int) { acc + x }, 0, list(1, 2, a))",
                "avg(list(1.0, d))", "stdev(list(1.0, 2.0, d))", "coalesce(string(), s)", "int('42') + a",
                "calljava('java.lang.Math', 'max', a, 7)", "length(randomstring(5))",
                "strftime('%Y-%m-%d', parse_time('2020-01-02', 'yyyy-MM-dd'))",
                "strftime('%Y-%m-%d', parse_time('2020-01-02', 'yyyy-MM-dd', 'en', 'US', ''))",
                "strftime('%Y-%m-%d', parse_time('2020-01-02', substr('yyyy-MM-dd', a - 3, 10)))",
                "sort(list(a, 1, null, 2))", "sort(list(a, 1, 2), false)", "unique(list(2, a, 2, 1))",
                "format_time(timestamp('2020-01-02 03:04:05'), lower('YYYY'))",
                "strftime('%I %l', timestamp('2020-01-02 12:04:05'))");
        // Traced with a=3 and d=3.0: maplist doubles list(3, 2) to [6, 4]; foldleft sums 0+1+2+3 =
        // 6; avg(1.0, 3.0) = 2.0; int('42')+3 = 45; substr('yyyy-MM-dd', a - 3, 10) starts at 0
        // and keeps the whole pattern; null sorts ahead of 1, 2, 3.
        assertEquals(Arrays.<Object>asList(Arrays.asList("a", "b", "c"), Arrays.asList("a", "c"), ",b",
                "2020-01-02 03:04", Arrays.asList(6, 4), 6, 2.0, 1.0, "a,b,c", 45, 7, 5, "2020-01-02", "2020-01-02",
                "2020-01-02", Arrays.asList(null, 1, 2, 3), Arrays.asList(3, 2, 1), Arrays.asList(1, 2, 3), "2020", "12 12"),
                run(3, "a,b,c", 3.0, null));
    }

    /**
     * In StreamSQL, string() of a field, an element of a BSON blob built from fields, a sublist with a step
     * and md5() (the digest of the text's UTF-8 bytes, null for null).
     */
    @Test
    public void streamSqlConversionsSublistStepAndMd5() throws Exception {
        runner = AppRunner.ssql("CREATE INPUT STREAM In (n int, i int, s string, k int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT string(n) AS x, int(tobson(tuple(i AS a, s AS b))[\"a\"]) AS y,"
                + " sublist(list(10,20,30,40,50,60), k, 6, 2) AS z, md5(s) AS m FROM In INTO Out;\n");
        out = runner.collect("default.Out");
        // With k=0, sublist takes indexes 0, 2 and 4 below 6, giving 10, 30 and 50; the second
        // tuple's k=1 gives 20, 40 and 60.
        runner.enqueue("default.In", 5, 7, "Hello", 0);
        // A null s makes md5 return null, which the second assertion expects in the last field.
        runner.enqueue("default.In", 12, 3, null, 1);
        assertEquals(Arrays.<Object>asList("5", 7, Arrays.asList(10, 30, 50), "8b1a9953c4611296a827abf8c47804d7"),
                AppRunner.values(out.get(0)));
        assertEquals(Arrays.<Object>asList("12", 3, Arrays.asList(20, 40, 60), null), AppRunner.values(out.get(1)));
    }

    /** lower() of a list leaves that list as it was; a long modulo a null long is null. */
    @Test
    public void lowerOfAListKeepsTheListAndLongModuloByNullIsNull() throws Exception {
        runner = AppRunner.ssql("CREATE INPUT STREAM In (l list(string), a long, b long);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT lower(l) AS x, l AS y, a % b AS z FROM In INTO Out;\n");
        out = runner.collect("default.Out");
        // b is null, so a % b yields null instead of failing.
        runner.enqueue("default.In", Arrays.asList("A", "B"), 7L, null);
        assertEquals(Arrays.<Object>asList(Arrays.asList("a", "b"), Arrays.asList("A", "B"), null),
                AppRunner.values(out.get(0)));
    }

    @Test
    public void jsonBsonEvalCompileAndRuntimeInformation() throws Exception {
        load("tojson(tuple(a as x, s as y))", "parsejson(tuple(0 as a), js).a", "bsontojson(jsontobson(js))",
                "int(findbson(jsontobson(js), 'a'))", "eval('x + 1', tuple(a as x), 0)",
                "compile('x + 10', tuple(0 as x), 0)(a)", "getContainer()", "notnull(now())",
                "frombson(tobson(tuple(a as b)), tuple(0 as b)).b", "get_int_conf_param(1, 'no', 'such')",
                "int(jsontobson(js)['a'])", "eval('now()', tuple(a as x), now()) > timestamp('2000-01-01')");
        // With a=3 and js {"a":5}: eval of x + 1 gives 4, the compiled x + 10 applied to 3 gives
        // 13, and get_int_conf_param returns its default of 1 because no such parameter exists.
        assertEquals(Arrays.<Object>asList("{\"x\":3,\"y\":\"s\"}", 5, "{\"a\": 5}", 5, 4, 13, "default", true, 3, 1, 5, true),
                run(3, "s", 0.0, "{\"a\":5}"));
    }

    @Test
    public void resourcesClientIpAndTimeService() throws Exception {
        load("getResourceAbsolutePath(s)", "getClientIP(s)", "advanceTimeBy(a)", "advanceTimeTo(timestamp('2030-01-01 00:00:00'))");
        // The expected absolute path is pom.xml resolved against the working directory, matching
        // the s passed to run.
        String pom = new java.io.File("pom.xml").getAbsoluteFile().toPath().normalize().toString();
        // the wall clock cannot be moved; no server, so no connection has that id
        assertEquals(Arrays.<Object>asList(pom, null, false, false), run(5, "pom.xml", 0, null));
        assertFails(1, "no-such-resource.txt", null, "no-such-resource.txt");
        // time[0] accumulates every advanceBy amount in milliseconds; time[1] holds the last
        // advanceTo target.
        final long[] time = { 0, 0 };
        runner.cm.setTimeService(new TimeServiceInternal() {
            public long getTargetTime() {
                return System.currentTimeMillis();
            }

            public void advanceBy(long amount, TimeUnit unit) {
                time[0] += unit.toMillis(amount);
            }

            public void advanceTo(long msecs) {
                time[1] = msecs;
            }

            public void registerAccelerationNotifications(MainModule module) {
            }

            public void unregisterAccelerationNotifications(MainModule module) {
            }
        });
        // Once the custom service is installed, both advance functions report true; subList(2, 4)
        // keeps only r2 and r3.
        assertEquals(Arrays.<Object>asList(true, true), run(5, "pom.xml", 0, null).subList(2, 4));
        // advanceTimeBy(5) reached advanceBy as 5 milliseconds.
        assertEquals(5L, time[0]);
        assertEquals(java.sql.Timestamp.valueOf("2030-01-01 00:00:00").getTime(), time[1]);
    }

    /**
     * strptime with %p reads 12 AM as just after midnight and 12 PM as noon; an interval divided or
     * taken modulo by a zero interval fails as a division or modulo by zero.
     */
    @Test
    public void strptimeReadsTwelveAmAndZeroIntervalsFail() throws Exception {
        load("strftime('%Y-%m-%d %H:%M', strptime(s, '%m/%d/%Y %H:%M %p'))");
        // %p maps 12 AM to hour 0, so 12:30 AM reads as 00:30, while 12:30 PM stays 12:30.
        assertEquals("2020-01-02 00:30", run(0, "01/02/2020 12:30 AM", 0, null).get(0));
        assertEquals("2020-01-02 12:30", run(0, "01/02/2020 12:30 PM", 0, null).get(0));
        // load replaces runner, so the running application is stopped first.
        runner.stop();
        // a - a is always 0, so the divisor is a zero-length interval whatever a is.
        load("seconds(a) % seconds(a - a)");
        assertFails(5, "", null, "Modulo by zero");
        runner.stop();
        load("seconds(a) / seconds(a - a)");
        assertFails(5, "", null, "Division by zero");
    }

    @Test
    public void badArgumentsRaiseErrorsNamingTheFunction() throws Exception {
        load("parsejson(tuple(0 as a), js)", "substr(s, a)", "range(1, 5, a - 3)");
        // parsejson returns a tuple whose first field is the 4 read from js.
        assertEquals(4, ((Tuple) run(1, "abc", 0, "{\"a\":4}").get(0)).getField(0));
        assertFails(1, "abc", "{\"a\":", "invalid JSON");
        // With a=9, substr starts past the end of "abc" and raises an error naming substr.
        assertFails(9, "abc", "{\"a\":4}", "In function substr");
        // With a=3, a - 3 makes the step of range zero, which raises an error naming range().
        assertFails(3, "abc", "{\"a\":4}", "In function range()");
        runner.stop();
        try {
            // Calling increment with no arguments fails while the application is built, so the
            // error arrives from load as a StreamBaseException rather than from run.
            load("increment()");
            fail("increment() needs the variable it increments");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("increment cannot take arguments of the types ()"));
        }
    }
}
