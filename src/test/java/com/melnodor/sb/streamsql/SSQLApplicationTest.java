/*
 * Builds StreamSQL applications from text without running them and inspects the result. It checks
 * the stream schemas, the operator behind each stream, typecheck info, modules, imports and error
 * reports. SSQLApplication.create collects errors in getErrors, so the tests assert on that list.
 * App.create, used for modules and imports, throws StreamBaseException instead, and errorOf
 * catches it. Operators are reached from a stream's getSource().getBox(), cast to Operator or
 * ModuleReference.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;

import org.junit.Test;

/**
 * Builds StreamSQL applications from their text.
 */
public class SSQLApplicationTest {

    private static SSQLApplication create(String text) throws StreamBaseException {
        return SSQLApplication.create(text, "test.ssql",
                new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
    }

    @Test
    public void selectWhereIntoOutputStream() throws StreamBaseException {
        // WHERE becomes a filter ahead of the map for the SELECT list, so the map's input comes
        // from the filter, not from In.
        SSQLApplication app = create("CREATE INPUT STREAM In (a int, b string);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT a * 2 AS c, b FROM In WHERE a > 10 INTO Out;\n");
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());

        Stream in = app.getStream("In");
        Stream out = app.getStream("Out");
        assertTrue(in.isInputStream() && out.isOutputStream());
        assertArrayEquals(new String[] { "a", "b" }, in.getSchema().getFieldNames());
        assertArrayEquals(new String[] { "c", "b" }, out.getSchema().getFieldNames());
        // a * 2 keeps a's int type, and b keeps its name because it is selected bare.
        assertEquals(DataType.INT, out.getSchema().getField(0).getDataType());

        // In -> filter -> map -> Out
        Operator map = (Operator) out.getSource().getBox();
        assertTrue(map.getTypecheckInfo() instanceof MapTypecheckInfo);
        // Walks back from the map to the operator that feeds it, which must be the filter reading
        // In.
        Operator filter = (Operator) map.getInputStreams().get(0).getSource().getBox();
        assertTrue(filter.getTypecheckInfo() instanceof FilterTypecheckInfo);
        assertEquals(in, filter.getInputStreams().get(0));
    }

    @Test
    public void anExpressionWritesTheStreamDeclaredBeforeIt() throws StreamBaseException {
        SSQLApplication app = create("CREATE INPUT STREAM In (a int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT a FROM In => CREATE OUTPUT STREAM Out;\n");
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        assertArrayEquals(new String[] { "a" }, app.getStream("Out").getSchema().getFieldNames());
    }

    @Test
    public void reportsUnknownStreamWithItsLine() throws StreamBaseException {
        SSQLApplication app = create("CREATE INPUT STREAM In (a int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT a FROM Nowhere INTO Out;\n");
        assertFalse(app.getErrors().isEmpty());
        StreamBaseException e = app.getErrors().getFirst();
        assertTrue(e.getMessage(), e.getMessage().contains("Nowhere"));
        assertTrue(e.getLocation().toHumanReadableString(), e.getLocation().toHumanReadableString().contains("3"));
    }

    /**
     * The cast holds only when the stream is written by an Operator box. A module output is
     * written by a ModuleReference instead.
     */
    private static Operator sourceOf(Stream s) {
        return (Operator) s.getSource().getBox();
    }

    @Test
    public void tableQueryAggregateOverWindowAndUnion() throws StreamBaseException {
        SSQLApplication app = create("CREATE SCHEMA S (k int, v double);\n"
                + "CREATE INPUT STREAM In S;\n"
                + "CREATE INPUT STREAM In2 (k int, v double);\n"
                + "CREATE TABLE T (k int, name string, PRIMARY KEY (k));\n"
                + "CREATE OUTPUT STREAM Found;\n"
                + "SELECT T.name, In.v AS w FROM In, T WHERE T.k = In.k INTO Found;\n"
                + "CREATE OUTPUT STREAM Agg;\n"
                + "SELECT k, sum(v) AS total, count() AS n FROM In [SIZE 10 ADVANCE 10 TUPLES] GROUP BY k INTO Agg;\n"
                + "CREATE OUTPUT STREAM Both;\n"
                + "In UNION In2 INTO Both;\n");
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        // a stream declared with a named schema has its fields
        assertArrayEquals(new String[] { "k", "v" }, app.getStream("In").getSchema().getFieldNames());

        Stream found = app.getStream("Found");
        assertArrayEquals(new String[] { "name", "w" }, found.getSchema().getFieldNames());
        // w takes In.v's double type from the named schema S.
        assertEquals(DataType.DOUBLE, found.getSchema().getField(1).getDataType());
        TableQueryTypecheckInfo query = (TableQueryTypecheckInfo) sourceOf(found).getTypecheckInfo();
        // T.k = In.k against a table turns the join into a table query on T.
        assertEquals(app.getTable("T"), query.getQueryTable());

        Stream agg = app.getStream("Agg");
        assertArrayEquals(new String[] { "k", "total", "n" }, agg.getSchema().getFieldNames());
        // sum over a double field gives a double. With GROUP BY k the output is k, total and n in
        // SELECT order.
        assertEquals(DataType.DOUBLE, agg.getSchema().getField(1).getDataType());
        assertTrue(sourceOf(agg).getTypecheckInfo() instanceof AggregateTypecheckInfo);

        Stream both = app.getStream("Both");
        assertArrayEquals(new String[] { "k", "v" }, both.getSchema().getFieldNames());
        assertTrue(sourceOf(both).getTypecheckInfo() instanceof UnionTypecheckInfo);
        // The union operator has both streams as inputs, and Both takes their common fields k and
        // v.
        assertEquals(2, sourceOf(both).getInputStreams().size());
    }

    @Test
    public void applyModule() throws StreamBaseException {
        String inner = "CREATE INPUT STREAM MIn (x int);\n"
                + "CREATE OUTPUT STREAM MOut;\n"
                + "SELECT x + 1 AS y FROM MIn INTO MOut;\n";
        App app = App.create("CREATE INPUT STREAM In (x int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "APPLY MODULE \"Inner.ssql\" FROM MIn = In INTO MOut = Out;\n", "test.ssql",
                new AppParseContext(new MemoryModuleResolver("Inner.ssql", inner),
                        TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
        Stream out = app.getStream("Out");
        assertArrayEquals(new String[] { "y" }, out.getSchema().getFieldNames());
        // Out is written by the module's reference box. The inner app typed MOut's y as int from x
        // + 1.
        ModuleReference ref = (ModuleReference) out.getSource().getBox();
        assertEquals(DataType.INT, ref.getSubApp().getStream("MOut").getSchema().getField(0).getDataType());
    }

    /** In(x int) -> APPLY MODULE "Inner.ssql" ... -> Out */
    private static App applyInner(String inner, String outSchema, String apply) throws StreamBaseException {
        return App.create("CREATE INPUT STREAM In (x int);\n"
                + "CREATE OUTPUT STREAM Out" + outSchema + ";\n"
                + "APPLY MODULE \"Inner.ssql\"" + apply + ";\n", "test.ssql",
                new AppParseContext(new MemoryModuleResolver("Inner.ssql", inner),
                        TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
    }

    /**
     * @return the line and message of the error
     */
    private static String errorOf(String inner, String outSchema, String apply) {
        try {
            applyInner(inner, outSchema, apply);
        } catch (StreamBaseException e) {
            // Returns the line and message of the first error, which App.create reports by
            // throwing. Returning normally means there was no error, so AssertionError is thrown.
            return e.getLocation().getLineNumber() + ": " + e.getMessage();
        }
        throw new AssertionError("no error");
    }

    /**
     * A module parameter takes the value the APPLY gives, else the default of CREATE PARAMETERS;
     * the streams of the APPLY must match those of the module.
     */
    @Test
    public void moduleParametersAndStreams() throws StreamBaseException {
        String inner = "CREATE PARAMETERS (n DEFAULT 1);\n"
                + "CREATE INPUT STREAM MIn (x int);\n"
                + "CREATE OUTPUT STREAM MOut;\n"
                + "SELECT x + ${n} AS y FROM MIn INTO MOut;\n";
        String intoOut = " INTO MOut = Out";
        // n = 2.5 makes x + ${n} a double, while the default 1 leaves it an int.
        Stream out = applyInner(inner, "", " (n = 2.5) FROM MIn = In" + intoOut).getStream("Out");
        assertEquals(DataType.DOUBLE, out.getSchema().getField(0).getDataType());
        out = applyInner(inner, "", " FROM MIn = In" + intoOut).getStream("Out");
        assertEquals(DataType.INT, out.getSchema().getField(0).getDataType());

        String[][] bad = { { inner.replace("DEFAULT 1", ""), "", " FROM MIn = In" + intoOut,
                "1: Module parameter n has no value" },
            { inner, "", " FROM Nope = In" + intoOut, "3: Module Inner.ssql has no input stream Nope" },
            { inner, " (y string)", " FROM MIn = In" + intoOut,
                "3: Stream Out has the schema (y string), but module Inner.ssql gives (y int)" },
            { inner, "", " FROM MIn = In" + intoOut + ";\nAPPLY MODULE \"Inner.ssql\" FROM MIn = In" + intoOut,
                "4: Operator module_2 cannot write stream Out" } };
        for (String[] c : bad) {
            String m = errorOf(c[0], c[1], c[2]);
            assertTrue(m, m.startsWith(c[3]));
        }
    }

    /** IMPORT brings in the named schemas, constants and table schemas of a module, renamed if asked. */
    @Test
    public void importsSchemasConstantsAndTableSchemas() throws StreamBaseException {
        AppParseContext ctxt = new AppParseContext(new MemoryModuleResolver("Lib.ssql", "CREATE SCHEMA S (a int);\n"
                + "CREATE CONSTANT K = 7;\n"
                + "CREATE TABLE SCHEMA TS (k int, v string, PRIMARY KEY (k));\n"), TypecheckEnv.createTestTypecheckEnv());
        // AS lib_* prefixes every imported name, so S, K and TS are used as lib_S, lib_K and
        // lib_TS.
        App app = App.create("IMPORT * FROM \"Lib.ssql\" AS lib_*;\n"
                + "CREATE TABLE T lib_TS;\n"
                + "CREATE INPUT STREAM In lib_S;\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT T.v, a + lib_K AS b FROM In, T WHERE T.k = In.a INTO Out;\n", "test.ssql", ctxt,
                new ModuleParseContext(6), null);
        // b is a + 7 on an int field and stays int. v comes from the table row.
        assertEquals("(v string, b int)", app.getStream("Out").getSchema().toHumanString());
        try {
            App.create("IMPORT K FROM \"Lib.ssql\";\nIMPORT Nope FROM \"Lib.ssql\";\n", "test.ssql", ctxt,
                    new ModuleParseContext(6), null);
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Lib.ssql has no schema, table schema or constant Nope"));
            assertEquals(2, e.getLocation().getLineNumber());
        }
    }

    /** Each statement in error is reported at its place, and the others are still read. */
    @Test
    public void reportsEveryStatementInError() throws StreamBaseException {
        SSQLApplication app = create("CREATE INPUT STREAM In (a int, b string);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "CREATE OUTPUT STREAM Out2;\n"
                + "SELECT a FROM In WHERE b INTO Out;\n"
                + "SELECT count() AS n FROM In [SIZE 2 ADVANCE 1 TUPLES] HAVING n + 1 INTO Out2;\n"
                + "SELECT a FROM In WHERE a > 1 INTO Out;\n"
                + "CREATE SCHEMA In (c int);\n"
                + "CREATE TABLE T (k int, PRIMARY KEY (k));\n"
                + "INSERT INTO T SELECT b AS k FROM In;\n"
                + "DECLARE v int DEFAULT 'x';\n"
                + "CREATE LOCKSET L (k int);\n"
                + "CREATE OUTPUT STREAM Locked;\n"
                + "LOCK L FROM In ON b INTO Locked;\n"
                + "CREATE OUTPUT STREAM Out3;\n"
                + "SELECT a,\n"
                + "  zz AS q FROM In INTO Out3;\n");
        String[] expected = { "4:24 The expression b must be of type bool", "5:62 The expression n + 1 must be of type bool",
            "7:1 Named schema In is already defined", "9:1 Cannot coerce k of type string to type int",
            "10:23 Dynamic variable v is of type int, but its default gives string", "13:19 Cannot coerce b of type string to int",
            "16:3 Unable to find variable zz" };
        // The count shows no other statement adds an error, and the order of errors follows the
        // text.
        assertEquals(app.getErrors().toString(), expected.length, app.getErrors().errors().size());
        for (int i = 0; i < expected.length; ++i) {
            StreamBaseException e = app.getErrors().errors().get(i);
            String where = e.getLocation().getLineNumber() + ":" + e.getLocation().getColumnNumber() + " ";
            assertTrue(where + e.getMessage(), (where + e.getMessage()).startsWith(expected[i]));
        }
        assertTrue(app.getStream("Out").getSource() != null);
    }

    @Test
    public void walksEveryKindOfStatement() throws StreamBaseException {
        SSQLApplication app = create("CREATE SCHEMA S (a int, b string);\n"
                + "CREATE CONSTANT C = 5;\n"
                + "CREATE PARAMETERS (P DEFAULT 3);\n"
                + "CREATE INPUT STREAM In S;\n"
                + "CREATE STREAM Mid;\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "CREATE ERROR OUTPUT STREAM Err;\n"
                + "DECLARE counter int DEFAULT 0;\n"
                + "CREATE TABLE T (a int, b string, PRIMARY KEY (a));\n"
                + "CREATE INDEX Ix ON T (b);\n"
                + "CREATE LOCKSET L (a int);\n"
                + "CREATE METRONOME Tick (t, seconds(1));\n"
                + "CREATE WINDOW W (SIZE 5 ADVANCE 5 TUPLES);\n"
                + "SELECT a, b FROM In WHERE a > C INTO Mid ERROR INTO Err;\n"
                + "SELECT * FROM Mid INTO Out;\n"
                + "CREATE OUTPUT STREAM O2;\n"
                + "SELECT count() AS n FROM In [W] INTO O2;\n"
                + "CREATE OUTPUT STREAM O3;\n"
                + "BSORT In BY a SLACK 2 INTO O3;\n"
                + "CREATE OUTPUT STREAM O4;\n"
                + "SELECT * FROM In => SELECT a AS x INTO O4;\n"
                + "CREATE OUTPUT STREAM O5;\n"
                + "LOCK L FROM In ON a INTO O5;\n"
                + "CREATE OUTPUT STREAM O6;\n"
                + "UNLOCK L FROM O5 ON a INTO O6;\n"
                + "CREATE OUTPUT STREAM O7;\n"
                + "HEARTBEAT (SELECT a, now() AS t FROM In) ON t EVERY seconds(1) INTO O7;\n"
                + "DELETE FROM T USING In WHERE T.a = In.a;\n"
                + "CREATE OUTPUT STREAM O8;\n"
                + "SELECT FOREACH [1, 2] AS e e AS v FROM In INTO O8;\n");
        // Only absence of errors and a schema on each output stream are checked, not the operators
        // behind them.
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        for (String name : new String[] { "Out", "O2", "O3", "O4", "O5", "O6", "O7", "O8" }) {
            assertTrue(name, app.getStream(name).getSchema() != null);
        }
    }
}
