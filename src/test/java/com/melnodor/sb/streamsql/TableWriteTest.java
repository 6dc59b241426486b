/*
 * Checks that INSERT, REPLACE and UPDATE statements, and an EventFlow query operator, become write
 * operators with the expected write type, fail mode and value lists, and that generated code
 * compiles. create prepends DECLS, a two-line stream and table declaration, to each statement
 * text. writes picks the TableWriteTypecheckInfo of every operator. AppGenerator.generate turns a
 * checked application into code, and compile must not throw.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * StreamSQL INSERT, REPLACE and UPDATE of a table build query operators that write rows, and
 * their code compiles.
 */
public class TableWriteTest {

    private static final String DECLS = "CREATE INPUT STREAM In (k int, v string);\n"
            + "CREATE TABLE T (k int, v string, n long, PRIMARY KEY (k));\n";

    private static SSQLApplication create(String text) throws StreamBaseException {
        return SSQLApplication.create(DECLS + text, "test.ssql",
                new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
    }

    /**
     * Keeps operator order and skips any operator whose typecheck info is not a table write.
     */
    private static List<TableWriteTypecheckInfo> writes(SSQLApplication app) {
        List<TableWriteTypecheckInfo> ret = new ArrayList<TableWriteTypecheckInfo>();
        for (Operator op : app.getOperators()) {
            if (op.getTypecheckInfo() instanceof TableWriteTypecheckInfo) {
                ret.add((TableWriteTypecheckInfo) op.getTypecheckInfo());
            }
        }
        return ret;
    }

    @Test
    public void insertReplaceAndUpdateTypecheckAndCompile() throws Exception {
        SSQLApplication app = create("INSERT INTO T SELECT k, v FROM In;\n"
                + "INSERT INTO T (k, n) SELECT k, 1 AS one FROM In ON DUPLICATE KEY UPDATE n = T.n + 1;\n"
                + "REPLACE INTO T SELECT k, v FROM In;\n"
                + "UPDATE T USING In SET v = In.v WHERE T.k = In.k AND T.n > 0;\n");
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        List<TableWriteTypecheckInfo> writes = writes(app);
        assertEquals(4, writes.size());
        // Counts the four writes by fail mode, indexed by ordinal, without tying a mode to a
        // statement.
        int[] modes = new int[WriteFailMode.values().length];
        for (TableWriteTypecheckInfo w : writes) {
            assertEquals(app.getTable("T"), w.getQueryTable());
            modes[w.getWriteFailMode().ordinal()]++;
            if (w.getWriteType() == WriteType.INSERT) {
                // every field of the table gets a value: the given one or null
                assertEquals(3, w.getInsertValues().exprCount());
            } else {
                // Writes other than INSERT carry one update expression for each of T's three
                // fields.
                assertEquals(3, w.getUpdateValues().exprCount());
            }
        }
        // The two IGNORE, one UPDATE and one FORCE cover all four statements.
        assertEquals(2, modes[WriteFailMode.IGNORE.ordinal()]);
        assertEquals(1, modes[WriteFailMode.UPDATE.ordinal()]);
        assertEquals(1, modes[WriteFailMode.FORCE.ordinal()]);

        // Generates Java for the whole application under a unique type name. compile throwing
        // would fail the test.
        AppGenResults results = AppGenerator.generate(app, Type.unique("test.tablewrite.Writes"),
                app.getTypecheckEnv(), 0);
        results.compile();
    }

    @Test
    public void insertNeedsThePrimaryKey() throws StreamBaseException {
        // The SELECT gives only v, so T's primary key k has no value and the error names k.
        SSQLApplication app = create("INSERT INTO T SELECT v FROM In;\n");
        assertFalse(app.getErrors().isEmpty());
        assertTrue(app.getErrors().getFirst().getMessage(), app.getErrors().getFirst().getMessage().contains("k"));
    }

    /**
     * EventFlow: In(k, v) -> Query (write: insert the input, on a duplicate key append v to the
     * row's v) -> Out(the row written).
     */
    @Test
    public void eventFlowWriteTypechecksAndCompiles() throws Exception {
        AppIrBuilder b = new AppIrBuilder();
        b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
        // The table schema reuses the named schema Row and puts a BTREE primary key on k.
        TableSchemaIr ts = b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k"));
        DataConstructIr table = b.addQueryTable("T", ts);
        BoxIr in = b.addInputStream("In", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
        // On a duplicate k, the update list keeps the row's fields and sets v to current.v +
        // input.v. The output list takes all fields of the new row.
        OperatorIr query = b.addQueryOperator("Q", table, p -> p.withOperation(QueryOperation.WRITE)
                .withWriteType(WriteType.INSERT).withWriteFailAction(WriteFailMode.UPDATE)
                .withInsertTargetList(tl -> tl.withAll().fromInput())
                .withUpdateTargetList(tl -> tl.withNone().fromInput().withInclude("v", "current.v + input.v"))
                .withTargetList(tl -> tl.withNone().fromInput().withAll().fromNew()));
        BoxIr out = b.addOutputStream("Out");
        // chain connects In to Q and Q to Out, and getXML then renders the built graph as the
        // EventFlow text.
        b.chain(in, query, out);
        EventFlowApplication app = EventFlowApplication.create(b.getXML(), "w.sbapp",
                new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        TableWriteTypecheckInfo info = (TableWriteTypecheckInfo) ((Operator) app.getItem("Q")).getTypecheckInfo();
        assertEquals(WriteFailMode.UPDATE, info.getWriteFailMode());
        // Out has the new row's k and v, and no input fields, because the output list takes none
        // from the input.
        assertEquals(2, app.getStream("Out").getSchema().getFieldCount());
        AppGenerator.generate(app, Type.unique("test.tablewrite.EfWrite"), app.getTypecheckEnv(), 0).compile();
    }
}
