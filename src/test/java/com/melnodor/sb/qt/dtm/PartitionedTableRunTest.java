/*
 * Builds an application whose query table lives in transactional memory and is partitioned by the
 * data distribution policy "rows" with a distributed hash mapper, then checks both the running
 * table's settings and its by-key reads. The class-level setup sets two system properties before
 * any container starts, and the teardown clears them. The app builder is used twice: once with
 * only field g as partitioning element, which runs, and once with the primary key marked as well,
 * which must fail to typecheck.
 */
package com.melnodor.sb.qt.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A transactional-memory query table partitioned by a data distribution policy, run in a container on
 * the one local node that hosts the policy's partition.
 */
public class PartitionedTableRunTest {
    private static final String ENGINE_DATA_AREA = "com.tibco.ep.dtm.engine.data.area";
    private static final String POLICIES = "com.tibco.ep.dtm.ha.policies";

    /** Runs as in the engine JVM, on a node configured with the policy "rows". */
    @BeforeClass
    public static void onANodeWithAPolicy() {
        // Both properties must be set before the first AppRunner is built, since the policy name
        // "rows" used by the table is the one this node is given here.
        System.setProperty(ENGINE_DATA_AREA, System.getProperty("java.io.tmpdir"));
        System.setProperty(POLICIES, "rows");
    }

    /**
     * Clearing both properties keeps them from leaking into later test classes run in the same
     * JVM.
     */
    @AfterClass
    public static void clear() {
        System.clearProperty(ENGINE_DATA_AREA);
        System.clearProperty(POLICIES);
    }

    /**
     * Builds the application: table name on transactional memory, partitioned by the policy with a
     * hash mapper on field g (and, if keyToo, on its primary key as well), written on Write and read
     * by key on Read.
     */
    private static EventFlowApplicationBuilder app(String name, boolean keyToo) {
        return EventFlowApplicationBuilder.makeWithModule("test.App", b -> {
            SchemaIr row = b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("g", DataType.STRING));
            // Only g is marked as a partitioning field, so k stays unmarked; this loop alone
            // decides which schema fields partition the table.
            for (SchemaFieldIr f : row.fields()) {
                f.getPartitioningField().set(f.getName().equals("g"));
            }
            TableSchemaIr ts = b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k"));
            // With keyToo the primary index on k also becomes a partitioning key, giving two
            // partitioning elements beside g; that combination is the typecheck error the test
            // expects.
            ts.primaryIndex().getPartitioningKey().set(keyToo);
            DataConstructIr table = b.addQueryTable(name, ts);
            QueryDataParamsIr params = (QueryDataParamsIr) table.dataParams().get();
            params.storageMethod().set(StorageMethod.TRANSACTIONAL_MEMORY);
            // The name here must match the policy set in the POLICIES property, the one policy
            // this node hosts.
            params.tablePartitioning().dataDistributionPolicyName().set("rows");
            params.tablePartitioning().dataMapperType().set(TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH);
            BoxIr write = b.addInputStream("Write", s -> s.addField("k", DataType.INT).addField("g", DataType.STRING));
            // Write inserts on the primary index, taking k from input.k and, on insert only, g
            // from input.g; every input field is passed on to Written.
            b.chain(write, b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "input.k").withWriteType(WriteType.INSERT)
                    .withInsertTargetList(tl -> tl.withInclude("g", "input.g"))
                    .withTargetList(tl -> tl.withAll().fromInput())), b.addOutputStream("Written"));
            // As the assertions show, a read of a key with no row emits a tuple on Found whose
            // fields are all null rather than emitting nothing.
            AppRunner.readByKey(b, table, NoMatchMode.NULL);
        });
    }

    /**
     * The partitioning reaches the running table, whose rows are written and read by key; a hash
     * mapper on both a key and a field is a typecheck error naming the table.
     */
    @Test
    public void aPartitionedTableKeepsItsRowsByKey() throws Exception {
        AppRunner runner = new AppRunner(AppRunner.testEnv(), app("PartitionedRows", false));
        try {
            // The running table is looked up by the same name given to app, so the partitioning
            // settings can be checked on the live object and not only in the builder.
            RuntimeTable table = runner.container.getModule().getTable("PartitionedRows", CaptureTransformStrategy.FLATTEN);
            assertTrue(table.isDataDistributed());
            assertEquals("rows", table.getDataDistributionPolicy());
            assertEquals("DISTRIBUTED_HASH", table.getDataMapperType());
            // The collector is registered before any enqueue so that both Found tuples are
            // captured.
            List<Tuple> found = runner.collect("Found");
            runner.enqueue("Write", 1, "one");
            runner.enqueue("Write", 2, "two");
            runner.enqueue("Read", 2);
            runner.enqueue("Read", 3);
            // Key 2 was written with "two", so the first read returns (2, "two"); key 3 was never
            // written, so the second gives (null, null).
            assertEquals(Arrays.<Object>asList(2, "two"), AppRunner.values(found.get(0)));
            assertEquals(Arrays.<Object>asList(null, null), AppRunner.values(found.get(1)));
        } finally {
            runner.stop();
        }
        try {
            // Building the runner is expected to throw; stop is only reached if typechecking
            // wrongly succeeds, and then fail reports it.
            new AppRunner(AppRunner.testEnv(), app("PartitionedTwice", true)).stop();
            fail("no error for two partitioning elements");
        } catch (StreamBaseException e) {
            // The message is passed as the assertion text so that a different error shows what was
            // actually raised.
            assertTrue(e.getMessage(), e.getMessage().contains("Table PartitionedTwice: Too many partitioning keys"));
        }
    }
}
