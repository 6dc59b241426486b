/*
 * End-to-end run tests that load small EventFlow applications through AppRunner and check runtime
 * behaviour: expression errors reported to the enqueuing client or sent to an error stream,
 * query-table writes and reads including a rollback and secondary and range lookups, a Java
 * operator, a BSort next to a union loop, and a cluster-aware operator that starts late. Each test
 * first calls load, which builds the module test.App and stores the runner in the inherited field,
 * so Using stops it after the test. Collectors are attached before any enqueue, since their lists
 * only receive later tuples. Most assertions are made as soon as enqueue returns; only the
 * cluster-aware test polls with a deadline.
 */
package com.melnodor.sb.containers;

import static com.melnodor.sb.containers.AppRunner.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.operator.SimplePassthroughOperator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Runs EventFlow applications the way the server does: typechecked, generated and compiled into an
 * SBAR, loaded into a container of a ContainerManager, tuples enqueued on an input stream and read
 * off the output streams.
 */
public class ContainerRunTest extends AppRunner.Using {

    /**
     * Copies of the runner's manager and container, set by load.
     */
    private ContainerManager cm;
    private Container container;

    /** Builds the application, loads it into a container named "default" and starts it. */
    private void load(Consumer<AppIrBuilder> app) throws StreamBaseException {
        // The builder callback becomes the module test.App of an EventFlow application builder.
        load(EventFlowApplicationBuilder.makeWithModule("test.App", app));
    }

    private void load(EventFlowApplicationBuilder efb) throws StreamBaseException {
        // Assigning the inherited runner field lets Using stop this runner after the test.
        runner = new AppRunner(AppRunner.testEnv(), efb);
        cm = runner.cm;
        container = runner.container;
    }



    @Test
    public void anExpressionErrorIsReportedAndTheFlowGoesOn() throws Exception {
        load(b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            // c = 10 / a fails when a is 0; for a = 5 it gives 2.0, so the division yields a
            // double.
            OperatorIr map = b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", "10 / a"));
            b.chain(in, map, b.addOutputStream("Out"));
        });
        List<Tuple> out = collect("Out");
        try {
            // With no error output stream in the application, the failure is thrown back to the
            // enqueuing call.
            enqueue("In", 0);
            fail("no error for 10 / 0");
        } catch (EvalException e) {
            // the enqueuing client learns which operator failed on which tuple
            assertEquals("default.M", e.getOperatorPath());
            assertTrue(e.getTupleString(), e.getTupleString().contains("0"));
        }
        // The failed tuple did not stop the flow: the next tuple goes through M and reaches Out.
        enqueue("In", 5);
        assertEquals(1, out.size());
        // Output keeps a and adds c: (5, 10 / 5 = 2.0).
        assertEquals(Arrays.<Object>asList(5, 2.0), values(out.get(0)));
    }

    @Test
    public void anErrorOutputStreamReceivesTheErrorTuple() throws Exception {
        load(b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            OperatorIr map = b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", "10 / a"));
            b.chain(in, map, b.addOutputStream("Out"));
            // With an error output stream, enqueuing the failing tuple does not throw; its error
            // tuple goes to Err.
            b.addErrorOutputStream("Err");
        });
        List<Tuple> out = collect("Out");
        List<Tuple> err = collect("Err");
        enqueue("In", 0);
        enqueue("In", 5);
        assertEquals(1, err.size());
        // description, original tuple, operator path, input port, ...
        List<Object> e = values(err.get(0));
        // Field 2 of the error tuple holds the operator path and field 1 the original tuple, which
        // for a = 0 contains "0".
        assertEquals("default.M", e.get(2));
        assertTrue(String.valueOf(e.get(1)), String.valueOf(e.get(1)).contains("0"));
        assertEquals(1, out.size());
        assertEquals(Arrays.<Object>asList(5, 2.0), values(out.get(0)));
    }

    @Test
    public void aQueryReadsWhatAnotherStreamWrote() throws Exception {
        load(b -> {
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            DataConstructIr table = b.addQueryTable("T",
                    b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k")));
            BoxIr write = b.addInputStream("Write", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            // W inserts at key input.k; on a duplicate key the UPDATE fail action sets v to
            // current.v + input.v.
            b.chain(write, b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "input.k").withWriteType(WriteType.INSERT)
                    .withWriteFailAction(WriteFailMode.UPDATE)
                    .withInsertTargetList(tl -> tl.withInclude("v", "input.v"))
                    .withUpdateTargetList(tl -> tl.withInclude("v", "current.v + input.v"))), b.addOutputStream("Written"));
            BoxIr read = b.addInputStream("Read", s -> s.addField("a", DataType.INT));
            b.chain(read, b.addQueryOperator("R", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a").withFallbackMode(NoMatchMode.NULL)
                    .withTargetList(tl -> tl.withAll().fromInput().withAll().fromCurrent())),
                    b.addOutputStream("Found"));
        });
        List<Tuple> found = collect("Found");
        enqueue("Write", 1, "one");
        enqueue("Write", 2, "two");
        // Key 1 is already present, so its v becomes "one" + "uno" = "oneuno".
        enqueue("Write", 1, "uno");
        enqueue("Read", 1);
        // Key 3 has no row; with the NULL fallback a tuple still comes out, with nulls for the row
        // fields.
        enqueue("Read", 3);
        assertEquals(2, found.size());
        // the duplicate key updates the row from its current value
        assertEquals(Arrays.<Object>asList(1, 1, "oneuno"), values(found.get(0)));
        // a = 3 followed by a null k and v, from the NULL fallback.
        assertEquals(Arrays.<Object>asList(3, null, null), values(found.get(1)));
    }

    @Test
    public void aTransactionalMemoryTableIsReadByKeysAndRangeAndARollbackUndoesAWrite() throws Exception {
        load(b -> {
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("g", DataType.STRING)
                    .addField("v", DataType.DOUBLE));
            DataConstructIr table = b.addQueryTable("T", b.addTableSchema("TS", t -> t.withSchema("Row")
                    .withPrimaryKey(IndexType.BTREE, "k").withSecondaryKey(IndexType.HASH, "g")));
            ((QueryDataParamsIr) table.dataParams().get()).storageMethod().set(StorageMethod.TRANSACTIONAL_MEMORY);
            BoxIr write = b.addInputStream("Write", s -> s.addField("k", DataType.INT).addField("g", DataType.STRING)
                    .addField("v", DataType.DOUBLE));
            // a negative v fails after the write: the enqueue's transaction rolls back
            b.chain(write, b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "input.k").withWriteType(WriteType.INSERT)
                    .withWriteFailAction(WriteFailMode.UPDATE)
                    .withInsertTargetList(tl -> tl.withInclude("g", "input.g").withInclude("v", "input.v"))
                    .withUpdateTargetList(tl -> tl.withInclude("g", "input.g").withInclude("v", "input.v"))
                    .withTargetList(tl -> tl.withAll().fromInput())),
                    b.addMap("M", tl -> tl.withInclude("x", "if v < 0 then 10 / (k - k) else 0.0")),
                    b.addOutputStream("Written"));
            // Adds Read and Found from AppRunner, with a NULL fallback when no row matches.
            AppRunner.readByKey(b, table, NoMatchMode.NULL);
            BoxIr byG = b.addInputStream("ByG", s -> s.addField("s", DataType.STRING));
            // G looks rows up through the hash index on g; with NOTHING, a value without rows adds
            // nothing to FoundG, as "z" shows below.
            b.chain(byG, b.addQueryOperator("G", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.SECONDARY_INDEX).withFieldSpec("g", "s").withFallbackMode(NoMatchMode.NOTHING)
                    .withTargetList(tl -> tl.withInclude("k", "current.k"))), b.addOutputStream("FoundG"));
            BoxIr range = b.addInputStream("Range", s -> s.addField("lo", DataType.INT));
            // Q matches every row with current.k >= lo through a where expression instead of an
            // index.
            b.chain(range, b.addQueryOperator("Q", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.EXPRESSION).withWhereExpression("current.k >= lo")
                    .withFallbackMode(NoMatchMode.NOTHING).withTargetList(tl -> tl.withInclude("k", "current.k"))),
                    b.addOutputStream("InRange"));
        });
        List<Tuple> found = collect("Found");
        List<Tuple> foundG = collect("FoundG");
        List<Tuple> inRange = collect("InRange");
        enqueue("Write", 1, "x", 1.5);
        enqueue("Write", 2, "y", 2.5);
        enqueue("Write", 3, "x", 4.5);
        // Key 1 already exists, so its g becomes "x" and v 3.5.
        enqueue("Write", 1, "x", 3.5);
        // Key 1 takes the update path and key 4 the insert path; both fail in M after the write,
        // the enqueue throws, and the transaction undoes the write.
        for (int k : new int[] { 1, 4 }) {
            try {
                enqueue("Write", k, "z", -1.0);
                fail("no error for 10 / 0");
            } catch (EvalException e) {
                // the update of 1 and the insert of 4 are undone
            }
        }
        enqueue("Read", 1);
        enqueue("Read", 4);
        // Row 1 still has v = 3.5, not the -1.0 of the failed update.
        assertEquals(Arrays.<Object>asList(1, "x", 3.5), values(found.get(0)));
        // Key 4 was never kept, so the NULL fallback gives three nulls for k, g and v.
        assertEquals(Arrays.<Object>asList(null, null, null), values(found.get(1)));
        enqueue("ByG", "x");
        enqueue("ByG", "z");
        List<Object> ks = new ArrayList<Object>();
        for (Tuple t : foundG) {
            // Field 0 is the only field, k.
            ks.add(t.getField(0));
        }
        // Order from the hash index is not asserted, so the keys are sorted first; a null
        // comparator sorts by natural order.
        Collections.sort(ks, null);
        // Rows with g = "x" are keys 1 and 3; "z" finds none since both "z" writes were undone.
        assertEquals(Arrays.<Object>asList(1, 3), ks);
        enqueue("Range", 2);
        // With lo = 2 the keys 2 and 3 match and key 1 does not; the assertion below also expects
        // them in that order.
        assertEquals(2, inRange.size());
        assertEquals(Arrays.<Object>asList(2, 3), Arrays.asList(inRange.get(0).getField(0), inRange.get(1).getField(0)));
    }

    @Test
    public void aJavaOperatorPassesTuplesThrough() throws Exception {
        load(b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
            b.chain(in, b.addJavaOperator("J", SimplePassthroughOperator.make()), b.addOutputStream("Out"));
        });
        List<Tuple> out = collect("Out");
        enqueue("In", 1, "one");
        enqueue("In", 2, null);
        assertEquals(2, out.size());
        assertEquals(Arrays.<Object>asList(1, "one"), values(out.get(0)));
        assertEquals(Arrays.<Object>asList(2, null), values(out.get(1)));
    }

    @Test
    public void aBSortAndAUnionLoopOnTransactionalMemoryKeepTheOrder() throws Exception {
        load(b -> {
            // The application's memory model is transactional memory with the first isolation
            // level the enum declares.
            b.memoryModelSettings(StorageMethod.TRANSACTIONAL_MEMORY, TransactionIsolationLevel.values()[0], null);
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            b.chain(in, b.addBSort("S", "a", "2", BSortParamsIr.SortType.ASCENDING, StorageMethod.TRANSACTIONAL_MEMORY),
                    b.addOutputStream("Sorted"));
            // LoopIn -> U -> F: a < 3 -> M: a + 1 -> U; a >= 3 -> Done. U's schema breaks the cycle.
            SchemaIr row = b.addNamedSchema("Row", s -> s.addField("a", DataType.INT));
            OperatorIr u = b.addUnion("U", 2, false, row);
            OperatorIr f = b.addFilter("F", true, "a < 3");
            // a is replaced by a + 1 and the other fields pass through.
            OperatorIr m = b.addMap("M", tl -> tl.withReplace("a", "a + 1").withAll().fromInput());
            b.connect(b.addInputStream("LoopIn", "Row"), u);
            b.connect(u, f);
            b.connect(f, 1, m, 1);
            // M's output goes back into U's second port, which closes the loop.
            b.connect(m, 1, u, 2);
            // Tuples failing a < 3 leave the loop by F's second port.
            b.connect(f, 2, b.addOutputStream("Done"), 1);
        });
        List<Tuple> sorted = collect("Sorted");
        List<Tuple> done = collect("Done");
        for (int a : new int[] { 3, 1, 2, 6, 5, 9 }) {
            enqueue("In", a);
        }
        enqueue("LoopIn", 0);
        enqueue("LoopIn", 5);
        enqueue("LoopIn", 1);
        // the sort holds back the two largest tuples
        List<Object> firsts = new ArrayList<Object>();
        for (Tuple t : sorted) {
            firsts.add(t.getField(0));
        }
        // Of 3, 1, 2, 6, 5, 9 the sort has emitted 1, 2, 3, 5 in ascending order, with 6 and 9
        // still held back.
        assertEquals(Arrays.<Object>asList(1, 2, 3, 5), firsts);
        List<Object> looped = new ArrayList<Object>();
        for (Tuple t : done) {
            looped.add(t.getField(0));
        }
        // 0 circles 0 -> 1 -> 2 -> 3 and leaves as 3; 5 leaves at once; 1 circles 1 -> 2 -> 3 and
        // leaves as 3.
        assertEquals(Arrays.<Object>asList(3, 5, 3), looped);
    }

    @Test
    public void aClusterAwareJavaOperatorStartsWhenItsNodeIsActive() throws Exception {
        load(b -> {
            BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
            OperatorIr j = b.addJavaOperator("J", SimplePassthroughOperator.make());
            ((JavaParamsIr) j.getOpParams()).clusterAware().set(ClusterAwareIr.ClusterAwareType.ACTIVE_SINGLE_NODE);
            b.chain(in, j, b.addOutputStream("Out"));
        });
        List<Tuple> out = collect("Out");
        // the cluster notifier of the local node starts it after the module started
        long end = System.currentTimeMillis() + 10000;
        while (out.isEmpty() && System.currentTimeMillis() < end) {
            try {
                // An enqueue before the operator has started throws StreamBaseException, which is
                // ignored so the loop retries every 50 ms.
                enqueue("In", 1);
            } catch (StreamBaseException e) {
                // not started yet
            }
            Thread.sleep(50);
        }
        // If the deadline passed with no output, get(0) throws IndexOutOfBoundsException and the
        // test fails.
        assertEquals(1, out.get(0).getField(0));
    }

}
