/*
 * Builds small applications in three ways and checks operator behavior end to end: builder lambdas
 * go through load, an EventFlow XML string through eventFlow, and StreamSQL text through
 * AppRunner.ssql. The running application goes into the runner field inherited from
 * AppRunner.Using. Each test first gets, from runner.collect, the list that an output stream
 * fills, then sends tuples with send and compares that list against expected field values. The
 * assertions right after each send rely on the tuple having been processed by the time the enqueue
 * returns; only the heartbeat and metronome tests, whose output comes from timers, poll with
 * await. Load-failure tests check the error message, and for XML its source line, since they get
 * no runner.
 */
package com.melnodor.sb.operators;

import static com.melnodor.sb.containers.AppRunner.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.JavaOperatorBuilder;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Runs EventFlow applications of one or two operators in a container: tuples in, what each output
 * stream receives out.
 */
public class OperatorRunTest extends AppRunner.Using {

    /**
     * Wraps the builder lambda as the module test.Op of a new application and starts it; runner is
     * assigned only if the constructor returns, so a load error leaves the field as it was.
     */
    private void load(Consumer<AppIrBuilder> app) throws StreamBaseException {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("test.Op", app);
        runner = new AppRunner(AppRunner.testEnv(), efb);
    }

    /**
     * @return the message of the error that stops the application from loading
     */
    private String loadError(Consumer<AppIrBuilder> app) {
        // A load that throws is the expected outcome; its message is what the callers match with
        // contains.
        try {
            load(app);
        } catch (StreamBaseException e) {
            return e.getMessage();
        }
        // fail throws an AssertionError, so the null below is never returned.
        fail("the application loaded");
        return null;
    }

    /**
     * The values map by position onto the input stream's fields, and null stands for a null field.
     */
    private void send(String stream, Object... values) throws StreamBaseException {
        runner.enqueue(stream, values);
    }

    /**
     * @return the given field of each tuple
     */
    private static List<Object> field(List<Tuple> tuples, int i) throws StreamBaseException {
        // i is a field index, so 1 picks the second field; the tests use it to compare one column
        // across all collected tuples.
        List<Object> out = new ArrayList<Object>();
        for (Tuple t : tuples) {
            out.add(t.getField(i));
        }
        return out;
    }

    /**
     * Arrays.asList equals any List with equal elements in the same order, so nested calls mirror
     * the lists of lists that AppRunner.values returns.
     */
    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void bsortKeepsArrivalOrderOfTiesAndDropsNullKeys() throws Exception {
        // Sorts ascending on a with slack 2, given as the string "2", on heap storage.
        load(b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("t", DataType.STRING));
            b.chain(in, b.addBSort("S", "a", "2", BSortParamsIr.SortType.ASCENDING, StorageMethod.HEAP),
                    b.addOutputStream("Out"));
        });
        List<Tuple> out = runner.collect("Out");
        send("In", 2, "a");
        send("In", 2, "b");
        // Both tuples keyed 2 are held, so nothing is output until later keys arrive.
        assertEquals(0, out.size());
        send("In", 1, "c");
        send("In", 2, "d");
        send("In", null, "e");
        send("In", 3, "f");
        send("In", 3, "g");
        // a and b, which came first with key 2, keep their arrival order ahead of d; the
        // null-keyed e never appears, and f and g, keyed 3, are not output yet.
        assertEquals(list("c", "a", "b", "d"), field(out, 1));
    }

    @Test
    public void unionLooseFillsMissingFieldsStrictNeedsTheSameFields() throws Exception {
        load(b -> {
            // A loose union of two inputs; its output carries the fields of both inputs by name:
            // a, b, then c.
            OperatorIr u = b.addUnion("U", 2);
            b.connect(b.addInputStream("In1", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING)), u);
            // connect(from, 1, u, 2) joins In2's output port 1 to the union's second input port.
            b.connect(b.addInputStream("In2", s -> s.addField("b", DataType.STRING).addField("c", DataType.DOUBLE)),
                    1, u, 2);
            b.connect(u, b.addOutputStream("Out"));
        });
        List<Tuple> out = runner.collect("Out");
        send("In1", 1, "x");
        send("In2", "y", 2.5);
        // Each input's tuple gets null for the field that only the other input has: In1 lacks c,
        // and In2 lacks a.
        assertEquals(list(list(1, "x", null), list(null, "y", 2.5)), values(out));
        // The field is cleared so that, when the second load throws as expected, runner does not
        // still hold the stopped application.
        runner.stop();
        runner = null;

        String error = loadError(b -> {
            // true makes the union strict, so its inputs must match; an int a on one input against
            // a long a on the other refuses the load.
            OperatorIr u = b.addUnion("U", 2, true, null);
            b.connect(b.addInputStream("In1", s -> s.addField("a", DataType.INT)), u);
            b.connect(b.addInputStream("In2", s -> s.addField("a", DataType.LONG)), 1, u, 2);
            b.connect(u, b.addOutputStream("Out"));
        });
        assertTrue(error, error.contains("Input 2 of union U"));
    }

    /** S: a union of a split's first port and of the map M of its second. */
    private static final String SPLIT_UNION = "<modify><add>\n"
            + "<named-schemas><schema name=\"S\"><field name=\"a\" type=\"int\"/><field name=\"s\" type=\"string\"/>"
            + "<field name=\"z\" type=\"long\"/></schema></named-schemas>\n"
            + "<stream name=\"In\"><schema><field name=\"s\" type=\"string\"/><field name=\"a\" type=\"int\"/></schema></stream>\n"
            + "<box name=\"Sp\" type=\"split\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"A\"/>"
            + "<output port=\"2\" stream=\"B\"/>\n<param name=\"output-count\" value=\"2\"/></box>\n"
            + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"B\"/><output port=\"1\" stream=\"C\"/><target-list>"
            + "<item name=\"input\" selection=\"none\"/><expressions><change action=\"include\" field=\"a\">a</change>"
            + "<change action=\"include\" field=\"z\">a * 10L</change></expressions></target-list></box>\n"
            + "<box name=\"U\" type=\"union\"><input port=\"1\" stream=\"A\"/><input port=\"2\" stream=\"C\"/>"
            + "<output port=\"1\" stream=\"Out\"/>\n<param name=\"strict\" value=\"false\"/><param name=\"schema\" value=\"S\"/></box>\n"
            + "<output-stream name=\"Out\"/>\n</add></modify>\n";

    /**
     * Loads the XML from memory as the module named test.sbapp, so error locations refer to lines
     * of the string.
     */
    private static AppRunner eventFlow(String xml) throws StreamBaseException {
        return new AppRunner(AppRunner.testEnv(), new MemoryModuleResolver("test.sbapp", xml), "test.sbapp");
    }

    /**
     * @return the place and the message of the error that keeps the EventFlow application from loading
     */
    private static String placedLoadError(String xml) {
        try {
            // stop ends an application that loaded after all, before fail reports it.
            eventFlow(xml).stop();
        } catch (StreamBaseException e) {
            // The location gives the line of the XML element the error belongs to, which the
            // callers match as "line N:".
            return e.getLocation().toHumanReadableString() + ": " + e.getMessage();
        }
        fail("the application loaded");
        return null;
    }

    /**
     * A split sends each tuple to each output port in port order; a union naming a schema outputs
     * it, its inputs mapped onto it by field name. An unknown schema, a strict union's input
     * without the schema's fields and an output count other than the ports are refused.
     */
    @Test
    public void splitSendsToEachPortInOrderAndAUnionOutputsItsSchema() throws Exception {
        // Each input tuple goes first to port 1 (A, straight to the union) and then to port 2 (B,
        // through M), so the union emits two tuples per input, in that order.
        runner = eventFlow(SPLIT_UNION);
        List<Tuple> out = runner.collect("Out");
        send("In", "x", 1);
        send("In", "y", 2);
        // Fields follow schema S (a, s, z): the split's tuple (s, a) fills a and s, and M's tuple
        // (a, z) fills a and z with z = a * 10L, so 1 gives 10L and 2 gives 20L.
        assertEquals(list(list(1, "x", null), list(1, null, 10L), list(2, "y", null), list(2, null, 20L)), values(out));

        // Each replace changes exactly one attribute of the XML: only the union's schema parameter
        // has the value S, and only the split's output-count has the value 2.
        String unknown = placedLoadError(SPLIT_UNION.replace("value=\"S\"", "value=\"Nope\""));
        assertTrue(unknown, unknown.contains("line 7:") && unknown.contains("Unknown schema Nope"));
        String strict = placedLoadError(SPLIT_UNION.replace("\"strict\" value=\"false\"", "\"strict\" value=\"true\""));
        assertTrue(strict, strict.contains("line 7:") && strict.contains("Input 1 of union U has the schema (s string, a int)"));
        String count = placedLoadError(SPLIT_UNION.replace("value=\"2\"", "value=\"3\""));
        assertTrue(count, count.contains("line 5:") && count.contains("Operator Sp of type split takes 3 output ports, not 2"));
    }

    @Test
    public void filterSendsATupleToTheFirstMatchingPortOnly() throws Exception {
        load(b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            // true adds a port after the predicates' ports, so F has three outputs: a > 10, else a
            // > 5, else port 3.
            OperatorIr f = b.addFilter("F", true, "a > 10", "a > 5");
            b.connect(in, f);
            b.connect(f, 1, b.addOutputStream("Big"), 1);
            b.connect(f, 2, b.addOutputStream("Mid"), 1);
            b.connect(f, 3, b.addOutputStream("Rest"), 1);
            // false gives G no such port, so a tuple failing a > 10 is dropped.
            OperatorIr g = b.addFilter("G", false, "a > 10");
            b.connect(in, g);
            b.connect(g, 1, b.addOutputStream("GBig"), 1);
        });
        List<Tuple> big = runner.collect("Big");
        List<Tuple> mid = runner.collect("Mid");
        List<Tuple> rest = runner.collect("Rest");
        List<Tuple> gbig = runner.collect("GBig");
        // 20 meets both of F's predicates yet reaches only Big, the first; with null, both
        // predicates evaluate to null.
        for (Integer a : new Integer[] { 20, 7, 1, null }) {
            send("In", a);
        }
        assertEquals(list(20), field(big, 0));
        assertEquals(list(7), field(mid, 0));
        // a null predicate value does not match
        assertEquals(list(1, null), field(rest, 0));
        assertEquals(list(20), field(gbig, 0));
    }

    @Test
    public void mapRemovesReplacesAndAddsFields() throws Exception {
        load(b -> b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING)
                .addField("c", DataType.DOUBLE)),
                b.addMap("M", tl -> tl.withAll().fromInput().withRemove("b").withReplace("a", "a * 10")
                        .withInclude("d", "b + '!'")),
                b.addOutputStream("Out")));
        List<Tuple> out = runner.collect("Out");
        send("In", 2, "x", 1.5);
        // The output schema is read from the module metadata to check field order: the replaced a
        // keeps its place, b is gone, and d comes last.
        Schema schema = runner.container.getModule().getMetaData()
                .getStream(new Path("Out"), CaptureTransformStrategy.FLATTEN).getProps().getSchema();
        assertEquals(list("a", "c", "d"), list(schema.getField(0).getName(), schema.getField(1).getName(),
                schema.getField(2).getName()));
        // a = 2 * 10 = 20, c passes unchanged, and d = "x" + "!".
        assertEquals(list(list(20, 1.5, "x!")), values(out));
    }

    @Test
    public void iterateSendsOneTuplePerListElement() throws Exception {
        load(b -> b.chain(b.addInputStream("In", s -> s.addField("k", DataType.STRING).addListField("l",
                DataType.INT)),
                b.addIterator("I", "l", tl -> tl.withNone().fromInput().withInclude("k", "input.k")
                        .withInclude("e", "each.element").withInclude("i", "each.index")),
                b.addOutputStream("Out")));
        List<Tuple> out = runner.collect("Out");
        send("In", "x", list(5, 6, 7));
        // An empty list produces no tuple.
        send("In", "y", list());
        try {
            // A null list is an evaluation error that reaches the caller of send and produces no
            // tuple.
            send("In", "z", null);
            fail("iterated over a null list");
        } catch (EvalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("null list"));
        }
        // Three elements give three tuples with indexes 0, 1 and 2; y and z add none.
        assertEquals(list(list("x", 5, 0), list("x", 6, 1), list("x", 7, 2)), values(out));
    }

    @Test
    public void aLockedKeyHoldsTuplesUntilTheUnlock() throws Exception {
        load(b -> {
            SchemaIr key = b.addNamedSchema("Key", s -> s.addField("k", DataType.INT));
            // The lock set is keyed by the named schema Key; Lk locks on the input's k and U
            // unlocks on Release's r, and both map onto that one key field.
            DataConstructIr locks = b.addLockSet("L", key);
            b.chain(b.addInputStream("In", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING)),
                    b.addLock("Lk", locks, Arrays.asList("k")),
                    b.addOutputStream("Locked"));
            b.chain(b.addInputStream("Release", s -> s.addField("r", DataType.INT)),
                    b.addUnlock("U", locks, Arrays.asList("r")), b.addOutputStream("Released"));
        });
        List<Tuple> locked = runner.collect("Locked");
        List<Tuple> released = runner.collect("Released");
        // a takes the lock on key 1 and passes; b, also key 1, is held; c, key 2, passes.
        send("In", 1, "a");
        send("In", 1, "b");
        send("In", 2, "c");
        assertEquals(list("a", "c"), field(locked, 1));
        send("Release", 1);
        // the held tuple goes on before the unlock tuple
        assertEquals(list("a", "c", "b"), field(locked, 1));
        assertEquals(list(1), field(released, 0));
        // The release passed key 1 on to b, so d now waits; the next release lets d through.
        send("In", 1, "d");
        assertEquals(3, locked.size());
        send("Release", 1);
        assertEquals(list("a", "c", "b", "d"), field(locked, 1));
        // This release frees key 1 with nothing waiting, and releasing key 3, which was never
        // locked, still passes its tuple; e then goes through at once, and all four unlock tuples
        // reach Released.
        send("Release", 1);
        send("Release", 3);
        send("In", 1, "e");
        assertEquals(list("a", "c", "b", "d", "e"), field(locked, 1));
        assertEquals(list(1, 1, 1, 3), field(released, 0));
    }

    private static Timestamp secs(double s) {
        // Math.round turns the product into whole milliseconds, so secs(13.2) is exactly 13200 ms
        // whatever the binary error of 13.2 * 1000.
        return Timestamp.msecs(Timestamp.TIMESTAMP, Math.round(s * 1000));
    }

    /** Waits until the list has n tuples or ten seconds passed. */
    private static void await(List<Tuple> tuples, int n) throws InterruptedException {
        // Polls every 10 ms; on timeout it just returns, and the caller's assertion then reports
        // the missing tuples.
        long end = System.currentTimeMillis() + 10000;
        while (tuples.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void heartbeatFillsTheIntervalsTupleTimeSkipsAndItsTimerTheIdleOnes() throws Exception {
        load(b -> b.chain(b.addInputStream("In", s -> s.addField("v", DataType.STRING).addField("ts", DataType.TIMESTAMP)),
                b.addHeartbeat("H", "seconds(1)", null, "ts", false, 0, StorageMethod.HEAP), b.addOutputStream("Out")));
        List<Tuple> out = runner.collect("Out");
        // 10.1 is the first time seen, so no beat comes before a.
        send("In", "a", secs(10.1));
        send("In", "n", null);
        send("In", "b", secs(13.2));
        // the beats of 11, 12 and 13 come before b; a null time passes without a beat
        assertEquals(list(list("a", secs(10.1)), list("n", null), list(null, secs(11)), list(null, secs(12)),
                list(null, secs(13)), list("b", secs(13.2))), values(out));
        // no tuple within a second after 14 in the input's time: the timer sends its beat
        await(out, 7);
        // The seventh tuple, at index 6, is the timer's beat for 14, with v null.
        assertEquals(list(null, secs(14)), values(out).get(6));
    }

    @Test
    public void metronomeTicksOnMultiplesOfItsIntervalUpToItsMaxTuples() throws Exception {
        load(b -> {
            // Ticks every half second and writes the time into the field time; maxTuples 3 stops
            // it after three tuples.
            OperatorIr m = b.addMetronome("M", "seconds(0.5)", "time", StorageMethod.HEAP);
            ((HeartbeatParamsIr) m.getOpParams()).maxTuples().set(3);
            b.connect(m, b.addOutputStream("Out"));
        });
        List<Tuple> out = runner.collect("Out");
        await(out, 3);
        // 800 ms is longer than one 500 ms interval, so a fourth tick, if one were sent, would
        // arrive before the size check.
        Thread.sleep(800);
        assertEquals(3, out.size());
        long first = ((Timestamp) out.get(0).getField(0)).toMsecs();
        // Ticks fall on multiples of 500 ms, such as 12500, 13000 and 13500, not 500 ms after the
        // start.
        assertEquals(0, first % 500);
        for (int i = 1; i < 3; i++) {
            assertEquals(first + 500 * i, ((Timestamp) out.get(i).getField(0)).toMsecs());
        }
    }

    /** Counts the tuples since its init into a field it adds; a negative a goes nowhere. */
    public static class Counter extends com.melnodor.sb.operator.Operator {
        private static final long serialVersionUID = 1L;
        /**
         * Stays -1 until init runs; a tuple processed before init would be numbered 0 instead of
         * the 1 the test expects.
         */
        private int count = -1;

        public Counter() {
            // One input port and one output port.
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws TypecheckException {
            requireInputPortCount(1);
            // The output schema is the input's fields in order with an int n appended, so the
            // test's one-field input (a) gives (a, n).
            List<Schema.Field> fields = new ArrayList<Schema.Field>(Arrays.asList(getInputSchema(0).getFields()));
            fields.add(new Schema.Field("n", CompleteDataType.forInt()));
            setOutputSchema(0, new Schema(null, fields));
        }

        @Override
        public void init() throws StreamBaseException {
            count = 0;
        }

        @Override
        public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
            // A negative value returns before count changes, so it takes no number.
            if (tuple.getInt(0) < 0) {
                return;
            }
            Tuple out = getRuntimeOutputSchema(0).createTuple();
            // Only field 0 is copied; with the test's one-field input, field 1 is n.
            out.setField(0, tuple.getInt(0));
            // Pre-increment: starting from init's 0, the first counted tuple gets 1.
            out.setField(1, ++count);
            sendOutput(0, out);
        }
    }

    @Test
    public void aJavaOperatorIsInitializedBeforeItsTuplesAndSendsItsOwnSchema() throws Exception {
        load(b -> b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)),
                b.addJavaOperator("J", new JavaOperatorBuilder<Counter>(Counter.class)), b.addOutputStream("Out")));
        List<Tuple> out = runner.collect("Out");
        send("In", 5);
        send("In", -1);
        send("In", 7);
        // -1 is dropped without being counted, so 7 is numbered 2.
        assertEquals(list(list(5, 1), list(7, 2)), values(out));
    }

    @Test
    public void aModuleReferenceBindsItsParametersAndHandsOnItsModulesErrors() throws Exception {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.make(e -> {
            AppIr inner = e.addNamedModule("test.Inner", b -> {
                b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)),
                        b.addMap("M", tl -> tl.withAll().fromInput().withInclude("b", "${P} / a")), b.addOutputStream("Out"));
                // IErr is the inner module's error output; its errors come out of R's error port.
                b.addErrorOutputStream("IErr");
            });
            e.withMainModule(b -> {
                b.withModuleName("test.Outer");
                ModuleRefIr r = b.addModuleReference("R", inner);
                r.parameterBindings().setParam("P", "12");
                b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)), r, b.addOutputStream("Out"));
                // act is getErrorAction applied to the error's type field.
                OperatorIr onError = b.addMap("E", tl -> tl.withAll().fromInput().withInclude("act", "getErrorAction(type)"));
                b.connectError(r, onError);
                b.connect(onError, b.addOutputStream("RErr"));
            });
        });
        runner = new AppRunner(AppRunner.testEnv(), efb);
        List<Tuple> out = runner.collect("Out");
        List<Tuple> err = runner.collect("RErr");
        send("In", 4);
        // 0 makes ${P} / a divide by zero; this tuple gives no Out tuple and one RErr tuple.
        send("In", 0);
        assertEquals(list(list(4, 3.0)), values(out));
        // description, original tuple, operator path, input port, node, type, action, time
        List<Object> e = values(err).get(0);
        // The path names the box inside the inner module through the reference, default.R.M; index
        // 8 is act, added after the eight error fields.
        assertEquals(list("Division by zero", "default.R.M", "eval-error", "continue", "continue"),
                list(e.get(0), e.get(2), e.get(5), e.get(6), e.get(8)));
        // The original tuple's text contains the 0 that failed.
        assertTrue(String.valueOf(e.get(1)), String.valueOf(e.get(1)).contains("0"));
        assertTrue(e.get(7) instanceof Timestamp);
    }

    @Test
    public void aDynamicVariableTakesItsValueFromItsSetterStream() throws Exception {
        load(b -> {
            BoxIr set = b.addInputStream("Set", s -> s.addField("x", DataType.INT));
            // v starts at 1, and each Set tuple sets it to x * 2.
            b.addDynamicVariable("v", d -> d.withInitialExpression("1").withSetterStream((InputStreamIr) set)
                    .withSetterExpression("x * 2"));
            b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)),
                    b.addMap("M", tl -> tl.withAll().fromInput().withInclude("b", "a + v")), b.addOutputStream("Out"));
        });
        List<Tuple> out = runner.collect("Out");
        send("In", 10);
        send("Set", 5);
        send("In", 10);
        // Before the set, b = 10 + 1; after Set 5, v is 10, so b = 20.
        assertEquals(list(list(10, 11), list(10, 20)), values(out));
    }

    @Test
    public void bsortBySlackValuePerGroupSendsWhatIsFarEnoughBelowTheLargest() throws Exception {
        String text = "CREATE INPUT STREAM In (k string, v double);\nCREATE OUTPUT STREAM Out;\n"
                + "BSORT In BY v SLACK 2.0 GROUP BY k INTO Out;\n";
        runner = AppRunner.ssql(text);
        List<Tuple> out = runner.collect("Out");
        send("In", "x", 5.0);
        send("In", "x", 4.0);
        send("In", "y", 1.0);
        assertEquals(0, out.size());
        // x's largest is 8: 4 and 5 are 2 or more below it; y's 1 stays until y has 3
        send("In", "x", 8.0);
        send("In", "y", 3.0);
        // The null v adds nothing to the output.
        send("In", "x", null);
        // Within x the output is in ascending v, so 4.0 comes before 5.0 although 5.0 arrived
        // first.
        assertEquals(list(list("x", 4.0), list("x", 5.0), list("y", 1.0)), values(out));
    }
}
