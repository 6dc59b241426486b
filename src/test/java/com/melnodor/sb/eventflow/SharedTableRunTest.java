/*
 * Builds an application with the IR builders and runs it. Two modules each write MIn into their
 * own query table T, and an outer module reads its table Rows. The first module's T has source
 * INPUT and is tied to Rows by an extra data-in port on the module reference; the second module's
 * T has source CONNECTION with a path to Rows. The test writes one key through each module and
 * reads it back from Rows, so both routes must land in one table.
 */
package com.melnodor.sb.eventflow;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A module's placeholder query table bound by the module reference to a query table of the outer
 * EventFlow module: both are one table.
 */
public class SharedTableRunTest {

    /**
     * Declares the named schema Row (k, v) and a table schema TS keyed by a B-tree index on k,
     * then adds the query table; each module built here calls it once and so gets its own Row and
     * TS.
     */
    private static DataConstructIr table(AppIrBuilder b, String name) {
        b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.INT));
        return b.addQueryTable(name, b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k")));
    }

    /** A module whose input stream MIn is written into its table T of the given source. */
    private static AppIr writer(EventFlowApplicationBuilder e, String name, TableSourceType source, String connection) {
        // The new table's data params are cast to QueryDataParamsIr to set the source type and
        // connection path; for the INPUT module the path is null.
        return e.addNamedModule(name, b -> {
            DataConstructIr t = table(b, "T");
            ((QueryDataParamsIr) t.dataParams().get()).sourceType().set(source);
            ((QueryDataParamsIr) t.dataParams().get()).connectionPath().set(connection);
            // W inserts every input field, finding rows by the primary index on k from input.k,
            // and its output goes to MOut.
            b.chain(b.addInputStream("MIn", s -> s.addField("k", DataType.INT).addField("v", DataType.INT)),
                    b.addQueryOperator("W", t, p -> p.withOperation(QueryOperation.WRITE)
                            .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "input.k")
                            .withWriteType(WriteType.INSERT).withInsertTargetList(tl -> tl.withAll().fromInput())),
                    b.addOutputStream("MOut"));
        });
    }

    @Test
    public void rowsWrittenIntoAPlaceholderOrConnectedTableAreReadFromTheOuterTable() throws Exception {
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.make(e -> {
            // Both modules are built before the main module so the references below can point at
            // them.
            AppIr inner = writer(e, "test.Inner", TableSourceType.INPUT, null);
            AppIr conn = writer(e, "test.Conn", TableSourceType.CONNECTION, "default.Rows");
            e.withMainModule(b -> {
                b.withModuleName("test.Outer");
                DataConstructIr rows = table(b, "Rows");
                ModuleRefIr ref = b.addModuleReference("M", inner);
                // In is connected to the reference M, the inner module's stream input.
                b.connect(b.addInputStream("In", s -> s.addField("k", DataType.INT).addField("v", DataType.INT)), ref);
                // the "data in" port tied to the outer query table
                InputPortIr port = new InputPortIr(Location.NOWHERE);
                // This port names the module's table T and the outer table Rows, and sits at
                // 1-based port 2 of M, binding the two tables.
                port.name().set("T");
                port.stream().set("Rows");
                port.port1Based().set(2);
                ref.inputPorts().add(port);
                // The connection module gets no such port; its T reaches Rows through the
                // connection path default.Rows.
                b.connect(b.addInputStream("In2", s -> s.addField("k", DataType.INT).addField("v", DataType.INT)),
                        b.addModuleReference("C", conn));
                // R looks up Rows by primary key from Q's field a and emits all current row
                // fields, so a hit yields (k, v).
                b.chain(b.addInputStream("Q", s -> s.addField("a", DataType.INT)),
                        b.addQueryOperator("R", rows, p -> p.withOperation(QueryOperation.READ)
                                .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a")
                                .withTargetList(tl -> tl.withAll().fromCurrent())),
                        b.addOutputStream("Found"));
            });
        });
        AppRunner runner = new AppRunner(AppRunner.testEnv(), efb);
        try {
            List<Tuple> found = runner.collect("Found");
            // Key 1 is inserted through the inner module, and the read of 1 returns (1, 10).
            runner.enqueue("In", 1, 10);
            runner.enqueue("Q", 1);
            assertEquals(1, found.size());
            assertEquals(Arrays.<Object>asList(1, 10), AppRunner.values(found.get(0)));
            // Key 2 goes through the connection module, and reading key 2 from Rows gives (2, 20)
            // as the second result.
            runner.enqueue("In2", 2, 20);
            runner.enqueue("Q", 2);
            assertEquals(2, found.size());
            assertEquals(Arrays.<Object>asList(2, 20), AppRunner.values(found.get(1)));
        } finally {
            runner.stop();
        }
    }
}
