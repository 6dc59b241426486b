/*
 * Runs applications whose main module references a child module in parallel regions, and checks
 * what comes out. The parallel helper wires each reference from the shared input stream to an
 * output named after it, sets its instance count and its dispatch, and sorted compares outputs
 * whose order across instances is not fixed. Each test builds a runner, takes the collector lists
 * before enqueuing, then polls for up to ten seconds until the expected counts arrive before
 * asserting. The tests cover broadcast, round robin and numerical dispatch, errors raised inside a
 * region on heap and on transactional memory, and small region queues that must grow or wait
 * without reordering.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.sbd.SBDConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Runs in a container module references that run in parallel regions of their own: several
 * instances fed as their dispatch says, errors reaching the caller's error stream, on heap and on
 * transactional memory.
 */
public class ParallelRunTest extends AppRunner.Using {

    /**
     * @return a parallel reference R to module, of n instances fed by dispatch (keyed on a), from In to an output
     */
    private static ModuleRefIr parallel(AppIrBuilder b, BoxIr in, String name, AppIr module, int n,
            ModuleDispatchDescriptor.DispatchType dispatch) {
        ModuleRefIr r = b.addModuleReference(name, module);
        // Marking the reference as parallel puts the module instance in a region of its own, fed
        // through a queue.
        r.multiplicity().parallel().set(true);
        // With n = 1 the multiplicity is left at its default, so only counts above one set a
        // concrete instance number.
        if (n > 1) {
            r.multiplicity().multiplicityType().set(MultiplicityIr.MultiplicityType.CONCRETE);
            r.multiplicity().numberOfInstances().set(String.valueOf(n));
        }
        // The output stream takes the reference name plus "Out", which is the name the tests pass
        // to collect.
        b.chain(in, r, b.addOutputStream(name + "Out"));
        if (dispatch != null) {
            // Dispatch is set only on the first input port, and a null dispatch leaves the port's
            // default.
            r.inputPorts().get(0).dispatch().set(dispatch);
            if (dispatch == ModuleDispatchDescriptor.DispatchType.NUMERICAL) {
                // Numerical dispatch needs a key field, here the int field a, which the test
                // expects to pick the instance a % 2.
                r.inputPorts().get(0).key().set("a");
            }
        }
        return r;
    }

    /**
     * Instances of a parallel reference emit in no fixed order across one another, so only field 0
     * of each tuple is kept and the values are sorted before comparing.
     */
    private static List<Object> sorted(List<Tuple> tuples) throws Exception {
        List<Object> ret = new ArrayList<Object>();
        for (Tuple t : tuples) {
            ret.add(t.getField(0));
        }
        // A null comparator means natural ordering, so the values must be mutually Comparable, as
        // the Integers here are.
        Collections.sort(ret, null);
        return ret;
    }

    /**
     * Two instances of a module summing a over windows of two tuples: broadcast gives both
     * instances every tuple, round robin one after the other, numerical dispatch the instance at
     * a % 2.
     */
    @Test
    public void parallelInstancesGetTheTuplesTheirDispatchSays() throws Exception {
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
            AppIr sum = efb.addNamedModule("test.Sum", b -> {
                // The window holds two tuples, so each instance emits sum(a) once for every two
                // tuples it receives.
                OperatorIr agg = b.addAggregate("A", p -> p.withDimension("w", d -> d.withNbTupleSize(2))
                        .withTargetList(tl -> tl.withNone().fromInput().withInclude("s", "sum(a)")));
                b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)), agg, b.addOutputStream("Out"));
            });
            efb.withMainModule(b -> {
                b.withModuleName("test.Main");
                BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
                parallel(b, in, "All", sum, 2, ModuleDispatchDescriptor.DispatchType.BROADCAST);
                parallel(b, in, "Turns", sum, 2, ModuleDispatchDescriptor.DispatchType.ROUND_ROBIN);
                parallel(b, in, "Keyed", sum, 2, ModuleDispatchDescriptor.DispatchType.NUMERICAL);
                parallel(b, in, "One", sum, 1, null);
            });
        }));
        // The lists are taken before the first enqueue and fill in asynchronously, which is why
        // their sizes are polled below.
        List<Tuple> all = runner.collect("AllOut");
        List<Tuple> turns = runner.collect("TurnsOut");
        List<Tuple> keyed = runner.collect("KeyedOut");
        List<Tuple> one = runner.collect("OneOut");
        // With inputs 1, 3, 2, 4, broadcast gives each instance windows (1,3) and (2,4), so 4, 4,
        // 6, 6. Round robin gives one instance 1 and 2 (3) and the other 3 and 4 (7). Numerical
        // gives the odd values 4 and the even values 6, and the single instance gives 4, 6.
        for (int a : new int[] { 1, 3, 2, 4 }) {
            runner.enqueue("In", a);
        }
        runner.cm.drainContainers();
        // Polls every 10 ms until every list has its expected count or ten seconds pass, after
        // which the assertions report any shortfall.
        long end = System.currentTimeMillis() + 10000;
        while ((all.size() < 4 || turns.size() < 2 || keyed.size() < 2 || one.size() < 2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.<Object>asList(4, 4, 6, 6), sorted(all));
        assertEquals(Arrays.<Object>asList(3, 7), sorted(turns));
        assertEquals(Arrays.<Object>asList(4, 6), sorted(keyed));
        assertEquals(Arrays.<Object>asList(4, 6), sorted(one));
    }

    /**
     * A module dividing 10 by a, referenced in a parallel region R (on heap and on transactional
     * memory, queue too) and in the caller's region S: the errors of a = 0 reach the caller's error
     * stream, and R's other tuples come out in order.
     */
    @Test
    public void anErrorInAParallelRegionReachesTheErrorStreamAndTheOrderHolds() throws Exception {
        for (StorageMethod storage : new StorageMethod[] { StorageMethod.HEAP, StorageMethod.TRANSACTIONAL_MEMORY }) {
            runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
                AppIr div = efb.addNamedModule("test.Div", b -> b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)),
                        b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", "10 / a")), b.addOutputStream("Out")));
                efb.withMainModule(b -> {
                    b.withModuleName("test.Main");
                    // The main module's memory model uses the storage under test, with the first
                    // declared isolation level.
                    b.memoryModelSettings(storage, TransactionIsolationLevel.values()[0], null);
                    BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
                    // R is a one-instance parallel region whose queue also uses the storage under
                    // test.
                    parallel(b, in, "R", div, 1, null).multiplicity().parallelRegionQueueStorageMethod().set(storage);
                    // S references the same module with no parallel setting, so it runs in the
                    // caller's region.
                    b.chain(in, b.addModuleReference("S", div), b.addOutputStream("SOut"));
                    b.addErrorOutputStream("Err");
                });
            }));
            List<Tuple> out = runner.collect("ROut");
            List<Tuple> err = runner.collect("Err");
            // a runs from -100 to 99, 200 tuples, and only a = 0 fails on 10 / a, once in R and
            // once in S, so 2 errors and 2n - 1 = 199 tuples on ROut.
            int n = 100;
            for (int a = -n; a < n; a++) {
                runner.enqueue("In", a);
            }
            runner.cm.drainContainers();
            // a drain does not wait for a transactional queue's thread: a bounded wait
            long end = System.currentTimeMillis() + 10000;
            // Waits for all 199 outputs and both errors, polling every 10 ms for at most ten
            // seconds.
            while ((out.size() < 2 * n - 1 || err.size() < 2) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(storage.toString(), 2, err.size());
            // description, original tuple, operator path, ...: from S at once, from R on its way
            List<Object> e = AppRunner.values(err.get(0));
            // Field 2 is the operator path, and the first error must come from S's Map.
            assertEquals("default.S.M", e.get(2));
            // Field 1 holds the original tuple, whose text must show the 0 that failed.
            assertTrue(String.valueOf(e.get(1)), String.valueOf(e.get(1)).contains("0"));
            assertEquals("default.R.M", AppRunner.values(err.get(1)).get(2));
            assertEquals(2 * n - 1, out.size());
            for (int i = 0; i < out.size(); i++) {
                // Field 0 is a, carried through by withAll: positions below n hold -100 to -1, and
                // then 0 is skipped, so i = 100 gives 1 and i = 198 gives 99.
                assertEquals(i < n ? i - n : i - n + 1, out.get(i).getField(0));
            }
            // Stops this storage's runner before the loop builds the next one.
            runner.stop();
            runner = null;
        }
    }

    /**
     * Two parallel regions in a row with queues that start at two slots and grow to eight at
     * most: a full queue makes the enqueuer wait for room, or grows (also past its maximum, as
     * chained buffers), and every tuple comes out, in order.
     */
    @Test
    public void smallQueuesGrowOrWaitAndKeepTheOrder() throws Exception {
        // Region queues start at 2 slots and may grow to 8, expansion waits 1 ms, and at most one
        // tuple is processed per batch, so queues fill quickly under 100 tuples.
        RuntimeEnv env = new RuntimeEnv(new SBDConf("<streambase-configuration><parallel-region-queues>"
                + "<param name='default-initial-buffer-size' value='2'/>"
                + "<param name='default-max-buffer-size' value='8'/>"
                + "<param name='expansion-delay-ms' value='1'/>"
                + "<param name='default-max-processing-batch-size' value='1'/>"
                + "</parallel-region-queues></streambase-configuration>"), TypecheckEnv.createTestTypecheckEnv());
        env.setIntermediateStreamDequeueEnabled(false);
        env.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
        runner = new AppRunner(env, EventFlowApplicationBuilder.make(efb -> {
            AppIr inc = efb.addNamedModule("test.Inc", b -> b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)),
                    b.addMap("M", tl -> tl.withReplace("a", "a + 1").withAll().fromInput()), b.addOutputStream("Out")));
            efb.withMainModule(b -> {
                b.withModuleName("test.Main");
                BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
                // Both references use the same module and default multiplicity, chained so that
                // R2's region is fed by R1's.
                ModuleRefIr r1 = b.addModuleReference("R1", inc);
                ModuleRefIr r2 = b.addModuleReference("R2", inc);
                r1.multiplicity().parallel().set(true);
                r2.multiplicity().parallel().set(true);
                b.chain(in, r1, r2, b.addOutputStream("Out"));
            });
        }));
        // Checks that the configured maximum reached the sequencer that owns the region queues.
        assertEquals(8, runner.container.getModule().getParallelBoundarySequencer().getParallelRegionQueueMaxBufferSize());
        List<Tuple> out = runner.collect("Out");
        int n = 100;
        for (int i = 0; i < n; i++) {
            runner.enqueue("In", i);
        }
        long end = System.currentTimeMillis() + 10000;
        // No drain is called here, so the test only polls until all n tuples arrive or ten seconds
        // pass.
        while (out.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(n, out.size());
        for (int i = 0; i < n; i++) {
            // Each tuple passes through two increments, and order must hold: position i carries i
            // + 2.
            assertEquals(i + 2, out.get(i).getField(0));
        }
    }
}
