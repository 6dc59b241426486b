/*
 * Runs applications in containers to check capture fields and extension-point dispatch. Each test
 * assigns the inherited runner field; where a test builds several applications it stops one before
 * building the next. Capture tests trace a caller's tuple through a module that declares only some
 * fields and checks which of the caller's fields come out and in what order. The dispatch test
 * sends the same input into four extension points of one interface and compares, per output, the
 * pairs of field a and the instance that handled it.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.SchemaIrBuilder;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

/**
 * Runs in a container applications whose streams have capture fields, and modules used through
 * extension points that dispatch to their instances.
 */
public class CaptureAndDispatchRunTest extends AppRunner.Using {

    /**
     * Polls every 10 ms for up to ten seconds; if the list is still empty afterwards, get(0)
     * throws rather than returning null. Only Copy, fed through a stream connection instead of a
     * direct chain, is read this way.
     */
    private Object waitFor(List<Tuple> tuples, int field) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (tuples.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return tuples.get(0).getField(field);
    }

    /**
     * A module whose input schema is (a int, rest capture) takes the caller's (a, b, c) and hands
     * b and c through unchanged.
     */
    @Test
    public void aModuleCaptureFieldPassesTheCallersOtherFieldsThrough() throws Exception {
        // The inner module declares only a and captures the rest; its map replaces a with a + 1
        // and keeps everything else. Tracing (1, "x", 2.5): a becomes 2, and b and c ride through
        // the capture, giving (2, "x", 2.5).
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
            AppIr inner = efb.addNamedModule("test.Inc", b -> b.chain(
                    b.addInputStream("In", s -> s.addField("a", DataType.INT).addCaptureField("rest", "Rest")),
                    b.addMap("M", tl -> tl.withReplace("a", "a + 1").withAll().fromInput()), b.addOutputStream("Out")));
            efb.withMainModule(b -> {
                b.withModuleName("test.Outer");
                BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING)
                        .addField("c", DataType.DOUBLE));
                b.chain(in, b.addModuleReference("R", inner), b.addOutputStream("Out"));
            });
        }));
        List<Tuple> out = runner.collect("Out");
        runner.enqueue("In", 1, "x", 2.5);
        assertEquals(Arrays.<Object>asList(2, "x", 2.5), AppRunner.values(out.get(0)));
    }

    /**
     * A module sees the schema it declares: a StreamSQL module doubling x hands the caller's a and b
     * through its capture field; a (hygienic) EventFlow module adds its own x beside the caller's
     * captured x, and its own comes out; a module reading a caller's field it does not declare is
     * refused.
     */
    @Test
    public void aModuleSeesItsDeclaredSchemaWhileTheCaptureHoldsTheCallersOtherFields() throws Exception {
        // Both StreamSQL modules come from in-memory resolvers, and "test.ssql" is the one run.
        // Dbl declares only x and selects x * 2 as y plus rest, so (3, "p", 7) comes out as (6,
        // "p", 7).
        runner = new AppRunner(AppRunner.testEnv(), new MultipleModuleResolver(
                new MemoryModuleResolver("Dbl.ssql", "CREATE INPUT STREAM MIn (x int, rest @Rest);\n"
                        + "CREATE OUTPUT STREAM MOut;\nSELECT x * 2 AS y, rest FROM MIn INTO MOut;\n"),
                new MemoryModuleResolver("test.ssql", "CREATE INPUT STREAM In (x int, a string, b int);\n"
                        + "CREATE OUTPUT STREAM Out;\nAPPLY MODULE \"Dbl.ssql\" FROM MIn = In INTO MOut = Out;\n")),
                "test.ssql");
        List<Tuple> out = runner.collect("Out");
        runner.enqueue("In", 3, "p", 7);
        assertEquals(Arrays.<Object>asList(6, "p", 7), AppRunner.values(out.get(0)));
        // Each application is stopped before the next one is built in the same field.
        runner.stop();
        runner = null;

        // The caller's x is a string held in the capture, while the module adds its own int x = n
        // + 100. For (1, "own", "s1") the output is (1, "s1", 101): the module's x replaces the
        // caller's, which does not appear.
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
            AppIr addX = efb.addNamedModule("test.AddX", b -> b.chain(
                    b.addInputStream("In", s -> s.addField("n", DataType.INT).addCaptureField("rest", "Rest")),
                    b.addMap("M", tl -> tl.withAll().fromInput().withInclude("x", "n + 100")), b.addOutputStream("Out")));
            efb.withMainModule(b -> {
                b.withModuleName("test.Outer");
                BoxIr in = b.addInputStream("In", s -> s.addField("n", DataType.INT).addField("x", DataType.STRING)
                        .addField("s", DataType.STRING));
                b.chain(in, b.addModuleReference("R", addX), b.addOutputStream("Out"));
            });
        }));
        out = runner.collect("Out");
        runner.enqueue("In", 1, "own", "s1");
        assertEquals(Arrays.<Object>asList(1, "s1", 101), AppRunner.values(out.get(0)));
        runner.stop();
        runner = null;

        // Leak reads s, which the caller has but the module does not declare, so building fails at
        // typecheck with "Unable to find variable s" before any tuple is sent.
        try {
            runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
                AppIr leak = efb.addNamedModule("test.Leak", b -> b.chain(
                        b.addInputStream("In", s -> s.addField("x", DataType.INT).addCaptureField("rest", "Rest")),
                        b.addMap("M", tl -> tl.withAll().fromInput().withInclude("leak", "s")), b.addOutputStream("Out")));
                efb.withMainModule(b -> {
                    b.withModuleName("test.Outer");
                    BoxIr in = b.addInputStream("In", s -> s.addField("x", DataType.INT).addField("s", DataType.STRING));
                    b.chain(in, b.addModuleReference("R", leak), b.addOutputStream("Out"));
                });
            }));
            fail("s is not a field of the module's input");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unable to find variable s"));
        }
    }

    /**
     * The interface x.I declares In(a int, rest capture) and Out(a int, rest capture): through an
     * extension point each instance hands the caller's other field n through, in the interface's order.
     */
    @Test
    public void anInterfaceCaptureFieldPassesTheCallersOtherFieldsThrough() throws Exception {
        // The caller's In has n before a, but the interface declares a first and captures the
        // rest, so each instance emits (a, n) in the interface's order.
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
            AppIr iface = efb.addInterface("x.I", b -> {
                b.addInputStream("In", s -> s.withName("InS").addField("a", DataType.INT).addCaptureField("rest", "Rest"));
                b.addOutputStream("Out", Optional.of(new SchemaIrBuilder("OutS").addField("a", DataType.INT)
                        .addCaptureField("rest", "Rest").getSchema()));
            });
            AppIr one = efb.addSimpleImplementation("x.One", iface);
            AppIr two = efb.addSimpleImplementation("x.Two", iface);
            efb.withMainModule(b -> {
                b.withModuleName("x.Main");
                BoxIr in = b.addInputStream("In", s -> s.addField("n", DataType.STRING).addField("a", DataType.INT));
                b.chain(in, b.addExtensionPoint("All", iface,
                        c -> c.withModuleInstance(one, "one").withModuleInstance(two, "two")), b.addOutputStream("Out"));
            });
        }));
        List<Tuple> out = runner.collect("Out");
        runner.enqueue("In", "x", 1);
        // The extension point here uses its default dispatch, and each of the two instances emits
        // one tuple for the single input.
        assertEquals(2, out.size());
        for (Tuple t : out) {
            assertEquals(Arrays.<Object>asList(1, "x"), AppRunner.values(t));
        }
    }

    /**
     * In(a int, rest capture) of a main module captures nothing: clients see it as (a) flattened,
     * (a, rest tuple()) nested; a connection out of the stream's Out takes the flattened tuples.
     */
    @Test
    public void aStreamWithACaptureFieldIsShownFlattenedOrNested() throws Exception {
        // The main module's capture field has no caller to capture from, so it stays empty.
        // FromOut reads default.Out over a connection, declaring only a; Copy then mirrors what
        // arrives there.
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.App", b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addCaptureField("rest", "Rest"));
            b.chain(in, b.addMap("M", tl -> tl.withReplace("a", "a + 1").withAll().fromInput()), b.addOutputStream("Out"));
            InputStreamIr fromOut = b.addInputStream("FromOut", s -> s.addField("a", DataType.INT));
            fromOut.connection().set("'default.Out'");
            b.chain(fromOut, b.addMap("C", tl -> tl.withAll().fromInput()), b.addOutputStream("Copy"));
        }));
        Path out = new Path("default.Out");
        // Flattening drops the empty capture from the shown schema, while nesting keeps it as an
        // empty tuple field.
        assertEquals("(a int)",
                runner.cm.getStreamInfo(out, CaptureTransformStrategy.FLATTEN).getProps().getSchema().toHumanString());
        assertEquals("(a int, rest tuple())",
                runner.cm.getStreamInfo(out, CaptureTransformStrategy.NEST).getProps().getSchema().toHumanString());
        List<Tuple> flat = runner.collect("Out", CaptureTransformStrategy.FLATTEN);
        List<Tuple> nested = runner.collect("Out", CaptureTransformStrategy.NEST);
        List<Tuple> copy = runner.collect("Copy");
        runner.enqueue("In", 1);
        assertEquals(Arrays.<Object>asList(2), AppRunner.values(flat.get(0)));
        // With a = 1 incremented, the nested tuple holds 2 in field 0 and an empty tuple in field
        // 1.
        assertEquals(2, nested.get(0).getSchema().getFieldCount());
        assertEquals(2, nested.get(0).getField(0));
        assertEquals(0, nested.get(0).getTuple(1).getSchema().getFieldCount());
        assertEquals(2, waitFor(copy, 0));
    }

    /** An implementation of x.I whose Out is its In with who = the given name. */
    private static AppIr impl(EventFlowApplicationBuilder efb, String module, AppIr iface, String who) {
        // The implementation reuses the interface's first input and output streams and maps
        // between them, adding who as a quoted string literal.
        return efb.addNamedModule(module, b -> {
            AppIr app = b.addImplements(iface);
            b.chain((BoxIr) app.inputStreams().get(0),
                    b.addMap("M", tl -> tl.withAll().fromInput().withInclude("who", "'" + who + "'")),
                    (BoxIr) app.outputStreams().get(0));
        });
    }

    /**
     * Field 0 is a and field 2 is who in the interface's Out schema, so each tuple becomes
     * "a:instance".
     */
    private static List<String> who(List<Tuple> tuples) throws StreamBaseException {
        List<String> ret = new ArrayList<String>();
        for (Tuple t : tuples) {
            ret.add(t.getField(0) + ":" + t.getField(2));
        }
        return ret;
    }

    /**
     * Extension points of x.I with the instances one and two: broadcast runs both, round robin
     * one after the other, numerical dispatch the one at |a % 2|, name dispatch the instance named
     * by field n (none: an error).
     */
    @Test
    public void anExtensionPointDispatchesToItsInstances() throws Exception {
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
            AppIr iface = efb.addInterface("x.I", b -> {
                b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("n", DataType.STRING));
                b.addOutputStream("Out", Optional.of(new SchemaIrBuilder().addField("a", DataType.INT)
                        .addField("n", DataType.STRING).addField("who", DataType.STRING).getSchema()));
            });
            AppIr one = impl(efb, "x.One", iface, "one");
            AppIr two = impl(efb, "x.Two", iface, "two");
            efb.withMainModule(b -> {
                b.withModuleName("x.Main");
                BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("n", DataType.STRING));
                b.chain(in, b.addExtensionPoint("All", iface,
                        c -> c.withModuleInstance(one, "one").withModuleInstance(two, "two")), b.addOutputStream("AllOut"));
                ExtensionPointIr turns = b.addExtensionPoint("Turns", iface,
                        c -> c.withModuleInstance(one, "one").withModuleInstance(two, "two"));
                // Round robin hands successive tuples to the instances in turn, starting with one.
                turns.inputPorts().get(0).dispatch().set(ModuleDispatchDescriptor.DispatchType.ROUND_ROBIN);
                b.chain(in, turns, b.addOutputStream("TurnsOut"));
                ExtensionPointIr keyed = b.addExtensionPoint("Keyed", iface,
                        c -> c.withModuleInstance(one, "one").withModuleInstance(two, "two"));
                // Numerical dispatch picks the instance at |a % 2|: 1 gives 1 (two), 2 gives 0
                // (one), -3 gives |-1| = 1 (two), 4 gives 0 (one).
                keyed.inputPorts().get(0).dispatch().set(ModuleDispatchDescriptor.DispatchType.NUMERICAL);
                keyed.inputPorts().get(0).key().set("a");
                b.chain(in, keyed, b.addOutputStream("KeyedOut"));
                // Name dispatch reads field n of the interface's input; per the expected error,
                // the instance looked up for "three" is "three_In".
                b.chain(in, b.addExtensionPoint("ByName", iface, c -> c.withModuleInstance(one, "one")
                        .withModuleInstance(two, "two").withNameDispatch(iface.inputStreams().get(0), "n")),
                        b.addOutputStream("ByNameOut"));
            });
        }));
        List<Tuple> all = runner.collect("AllOut");
        List<Tuple> turns = runner.collect("TurnsOut");
        List<Tuple> byName = runner.collect("ByNameOut");
        List<Tuple> keyed = runner.collect("KeyedOut");
        // All four extension points receive every tuple enqueued on In, in this order.
        runner.enqueue("In", 1, "two");
        runner.enqueue("In", 2, "one");
        runner.enqueue("In", -3, "two");
        // Only the name-dispatched point fails for 4; the other three outputs still hold an entry
        // for a = 4, while ByNameOut ends after -3.
        try {
            runner.enqueue("In", 4, "three");
            fail("no instance three");
        } catch (EvalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no module instance with name \"three_In\""));
        }
        // Broadcast runs both instances for each tuple, one before two.
        assertEquals(Arrays.asList("1:one", "1:two", "2:one", "2:two", "-3:one", "-3:two", "4:one", "4:two"), who(all));
        // Round robin alternates per tuple: one, two, one, two.
        assertEquals(Arrays.asList("1:one", "2:two", "-3:one", "4:two"), who(turns));
        assertEquals(Arrays.asList("1:two", "2:one", "-3:two", "4:one"), who(keyed));
        assertEquals(Arrays.asList("1:two", "2:one", "-3:two"), who(byName));
    }
}
