/*
 * Runs small applications in a container through the AppRunner base class and checks that field
 * values come out unchanged. The cases cover every storable type with empty and null values, the
 * JSON text carried by an EvalException, tables preloaded from CSV and JSON text and read by key,
 * a Java pass-through operator, and a parallel module. Each test assigns runner, obtains output
 * lists with collect before enqueuing, and compares results as nested lists through plain. schema
 * reads a stream's schema from the running module, so tuples built here match the application's
 * types exactly.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.SchemaIrBuilder;
import com.melnodor.sb.ir.builder.operator.SimplePassthroughOperator;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadFormat;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadedMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Tuples of every storable type, nested tuples, lists and nulls go through applications running in a
 * container: serialized on enqueue and read by the generated data classes, written back out as tuples,
 * as the JSON text of a failing tuple, loaded into tables from CSV and JSON text, handed to a Java
 * operator and across a parallel region.
 */
public class TupleRunTest extends AppRunner.Using {

    @Test(timeout = 120000)
    public void everyTypeSurvivesTheTripThroughAContainer() throws Exception {
        // The output has In's 11 fields plus j = i + 1 and n = length(s), so each row has 13
        // values.
        runner = AppRunner.ssql(
                "CREATE INPUT STREAM In (b bool, i int, l long, d double, s string, t timestamp, bl blob,"
                + " tup (x int, y string, z (q double)), li list(long), ls list(string), lt list((k int, v string)));\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT *, i + 1 AS j, length(s) AS n FROM In INTO Out;\n");
        // The list is only read after the enqueues below, and by then it holds Out's tuples.
        List<Tuple> out = runner.collect("Out");
        Schema in = schema("In");
        // Nested schemas come from the running stream so the tuples built here carry exactly the
        // field types the application uses.
        Schema tupSchema = in.getField("tup").getSchema();
        Tuple tup = tupSchema.createTuple();
        tup.setInt(0, 5);
        tup.setString(1, "héllo");
        Tuple z = tupSchema.getField("z").getSchema().createTuple();
        // z has a single double field, which is set through its Field object rather than by index.
        z.setDouble(z.getSchema().getField(0), -0.5);
        tup.setTuple(2, z);
        Schema kv = in.getField("lt").getCompleteDataType().getElementType().getSchema();
        Tuple e1 = kv.createTuple();
        e1.setInt(0, 1);
        Tuple e2 = kv.createTuple();
        // e1 leaves field 1 null and e2 leaves field 0 null, so each list element carries a null
        // inside a nested tuple.
        e2.setString(1, "only v");
        Timestamp ts = Timestamp.msecs(Timestamp.TIMESTAMP, 1600000000123L);
        ByteArrayView blob = ByteArrayView.makeView(new byte[] { 0, 1, 2, -1, 7 });
        // The arguments follow In's field order. The lists mix values with null elements, and tup
        // holds a non-ASCII string.
        runner.enqueue("In", true, 7, 1L << 40, 2.25, "abc", ts, blob, tup, Arrays.asList(1L, null, 3L),
                Arrays.asList("a", "", null, "dddd"), Arrays.asList(e1, null, e2));
        // all nulls, empty strings and lists, a tuple with null fields
        runner.enqueue("In", false, null, null, null, "", null, ByteArrayView.makeView(new byte[0]), tupSchema.createTuple(),
                Arrays.asList(), Arrays.asList(), null);
        // Without any values, every field of this row is null.
        runner.enqueue("In");
        assertEquals(3, out.size());
        List<Object> v = AppRunner.values(out.get(0));
        // The first seven scalar fields compare directly, including the timestamp and the blob.
        assertEquals(Arrays.<Object>asList(true, 7, 1L << 40, 2.25, "abc", ts, blob), v.subList(0, 7));
        // the data classes give back tuples of their sanitized schemas: compare the values
        assertEquals(plain(tup), plain(v.get(7)));
        assertEquals(Arrays.asList(1L, null, 3L), v.get(8));
        assertEquals(Arrays.asList("a", "", null, "dddd"), v.get(9));
        assertEquals(plain(Arrays.asList(e1, null, e2)), plain(v.get(10)));
        // The derived fields are j = 7 + 1 = 8 and n = length("abc") = 3.
        assertEquals(Arrays.<Object>asList(8, 3), v.subList(11, 13));
        // In row two, the empty tuple reads back as three nulls and lt as null. j is null because
        // i is null, and n is 0 for the empty string.
        assertEquals(Arrays.<Object>asList(false, null, null, null, "", null, ByteArrayView.makeView(new byte[0]),
                Arrays.asList(null, null, null), Arrays.asList(), Arrays.asList(), null, null, 0), plain(out.get(1)));
        // Row three is 13 nulls, j and n included, because both derive from null inputs.
        assertEquals(Arrays.asList(new Object[13]), plain(out.get(2)));
    }

    @Test(timeout = 120000)
    public void aFailingTupleIsReportedAsText() throws Exception {
        // a - a is always 0, so every row hits an integer division by zero, and the test expects
        // that as an EvalException thrown out of enqueue.
        runner = AppRunner.ssql(
                "CREATE INPUT STREAM In (a int, s string, tup (x int, y string), li list(int));\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT 10 / (a - a) AS q FROM In INTO Out;\n");
        Schema tupSchema = schema("In").getField("tup").getSchema();
        // The same application runs twice, so the second text must show 8 and 80 rather than the
        // values of the first tuple.
        for (int a : new int[] { 7, 8 }) {
            Tuple tup = tupSchema.createTuple();
            tup.setInt(0, a * 10);
            try {
                // s contains a double quote, which must come back escaped in the JSON text.
                runner.enqueue("In", a, "s\"" + a, tup, Arrays.asList(a, null));
                fail();
            } catch (EvalException e) {
                // the failing tuple as JSON, nulls included; the second one read into the first one's tuple
                assertEquals("{\"a\":" + a + ",\"s\":\"s\\\"" + a + "\",\"tup\":{\"x\":" + a * 10 + ",\"y\":null},\"li\":["
                        + a + ",null]}", e.getTupleString());
            }
        }
    }

    @Test(timeout = 120000)
    public void tablesPreloadRowsFromCsvAndJsonTextAndAJavaOperatorPassesThemOn() throws Exception {
        // The CSV rows cover a quoted field with an embedded comma and doubled quotes, a nested
        // tuple and a list written as quoted text, bare null as a null value, quoted "null" as a
        // string, and an unquoted empty list.
        String csv = "1,\"a,\"\"b\"\"\",2020-01-02 03:04:05.5+0000,\"5,null\",\"[1,null]\",true\n"
                + "2,null,null,null,[],null\n3,\"null\",null,\"null,null\",null,false\n";
        // The JSON text has two objects and one array row separated by commas. The objects leave
        // out fields that stay null, and the array gives values by position.
        String json = "{\"k\":1,\"s\":\"a,\\\"b\\\"\",\"t\":\"2020-01-02T03:04:05.500+00:00\",\"tup\":{\"x\":5},\"li\":[1,null],\"f\":true},\n"
                + "{\"k\":2,\"s\":null,\"li\":[]}, [3, \"null\", null, [null, null], null, false]";
        // For each format, one module holds a table keyed on k and preloaded from the text, with a
        // READ query from In<tb> to Out<tb>. A separate stream passes the Row schema through a
        // Java operator.
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.makeWithModule("test.Preload", b -> {
            SchemaIr inner = b.addNamedSchema("Inner", s -> s.addField("x", DataType.INT).addField("y", DataType.STRING));
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("s", DataType.STRING)
                    .addField("t", DataType.TIMESTAMP).addTupleField("tup", inner).addListField("li", DataType.INT)
                    .addField("f", DataType.BOOL));
            String[][] tables = { { "C", csv, "CSV" }, { "J", json, "JSON" } };
            for (String[] tb : tables) {
                DataConstructIr table = b.addQueryTable(tb[0],
                        b.addTableSchema(tb[0] + "S", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k")));
                // The preload settings live on the table's data parameters: text mode, the row
                // text, and the format named by tb[2].
                QueryDataParamsIr.PreloadedData pre = ((QueryDataParamsIr) table.dataParams().get()).preloadedData();
                pre.preloadMode().set(PreloadedMode.TEXT);
                pre.textForRows().set(tb[1]);
                // Enum valueOf maps the strings CSV and JSON to their constants.
                pre.format().set(PreloadFormat.valueOf(tb[2]));
                BoxIr in = b.addInputStream("In" + tb[0], s -> s.addField("a", DataType.INT));
                // Each input a is looked up as key k on the primary index, with NULL fallback for
                // a missing key. The target list takes no input fields and every field of the
                // matched row, so each output row has the Row layout.
                b.chain(in, b.addQueryOperator("R" + tb[0], table, p -> p.withOperation(QueryOperation.READ)
                        .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a").withFallbackMode(NoMatchMode.NULL)
                        .withTargetList(tl -> tl.withNone().fromInput().withAll().fromCurrent())), b.addOutputStream("Out" + tb[0]));
            }
            // InP uses the named Row schema directly, so its output compares against the same
            // expected rows as the tables.
            b.chain(b.addInputStream("InP", "Row"), b.addJavaOperator("P", SimplePassthroughOperator.make()), b.addOutputStream("OutP"));
        }));
        // the digits after the seconds are a fraction of a second
        Timestamp ts = Timestamp.msecs(Timestamp.TIMESTAMP, 1577934245500L);
        // row1 is shared by all three outputs; its tuple field appears as [5, null] and its
        // timestamp as ts.
        Object row1 = Arrays.asList(1, "a,\"b\"", ts, Arrays.asList(5, null), Arrays.asList(1, null), true);
        // OutP is collected before its rows are sent below, while each table output is collected
        // in the loop before its own enqueues.
        List<Tuple> passed = runner.collect("OutP");
        Schema row = schema("InP");
        Schema inner = row.getField("tup").getSchema();
        Tuple tup1 = inner.createTuple();
        tup1.setInt(0, 5);
        // tup3 stays all null, matching the CSV's quoted null,null tuple and the JSON array's
        // [null, null].
        Tuple tup3 = inner.createTuple();
        runner.enqueue("InP", 1, "a,\"b\"", ts, tup1, Arrays.asList(1, null), true);
        runner.enqueue("InP", 2, null, null, null, Arrays.asList(), null);
        runner.enqueue("InP", 3, "null", null, tup3, null, false);
        for (String tb : new String[] { "C", "J", "P" }) {
            List<Tuple> out = tb.equals("P") ? passed : runner.collect("Out" + tb);
            // Keys 1 to 3 are read from tables C and J. P's rows were already sent, so the loop is
            // skipped for it.
            for (int k = 1; k <= 3 && !tb.equals("P"); k++) {
                runner.enqueue("In" + tb, k);
            }
            // The tb message names which source failed. Row 2 has s, t, tup and f null and an
            // empty list; row 3 keeps "null" as text and has a tuple of two nulls.
            assertEquals(tb, Arrays.asList(row1, Arrays.asList(2, null, null, null, Arrays.asList(), null),
                    Arrays.asList(3, "null", null, Arrays.asList(null, null), null, false)), plain(out));
        }
    }

    @Test(timeout = 120000)
    public void nestedValuesCrossAParallelRegion() throws Exception {
        // One schema is used for both the inner and the outer input. It mixes a tuple holding a
        // string list, a timestamp list and a blob.
        java.util.function.Consumer<SchemaIrBuilder> row = s -> s.addField("k", DataType.INT)
                .addTupleField("tup", new SchemaIrBuilder().addField("x", DataType.INT).addListField("l", DataType.STRING))
                .addListField("li", DataType.TIMESTAMP).addField("b", DataType.BLOB);
        runner = new AppRunner(AppRunner.testEnv(), EventFlowApplicationBuilder.make(efb -> {
            // The inner module replaces k with k + 1 and passes every other field through, so only
            // k changes across the region.
            AppIr inner = efb.addNamedModule("test.Inner", b -> b.chain(b.addInputStream("In", row),
                    b.addMap("M", tl -> tl.withReplace("k", "k + 1").withAll().fromInput()), b.addOutputStream("Out")));
            efb.withMainModule(b -> {
                b.withModuleName("test.Outer");
                ModuleRefIr r = b.addModuleReference("R", inner);
                // Setting parallel on the module reference runs the inner module as a parallel
                // region, so the values must cross between regions.
                r.multiplicity().parallel().set(true);
                b.chain(b.addInputStream("In", row), r, b.addOutputStream("Out"));
            });
        }));
        List<Tuple> out = runner.collect("Out");
        Schema in = schema("In");
        Tuple tup = in.getField("tup").getSchema().createTuple();
        tup.setInt(0, 4);
        tup.setList(1, Arrays.asList("p", null, "q"));
        // The list mixes a plain timestamp, a null and a negative interval, so both kinds and the
        // sign are carried across.
        List<Timestamp> li = Arrays.asList(Timestamp.msecs(Timestamp.TIMESTAMP, 5), null, Timestamp.msecs(Timestamp.INTERVAL, -7));
        ByteArrayView blob = ByteArrayView.makeView(new byte[] { 9, 8 });
        runner.enqueue("In", 1, tup, li, blob);
        runner.enqueue("In", 2, null, Arrays.asList(), null);
        // Output comes from the parallel region on its own schedule, so the test polls up to 200
        // times at 50 ms, 10 seconds at most, until both tuples have arrived.
        for (int i = 0; i < 200 && out.size() < 2; i++) {
            Thread.sleep(50);
        }
        // k becomes 2 and 3, while the null tuple, the empty list and the null blob come back
        // unchanged.
        assertEquals(Arrays.asList(Arrays.asList(2, Arrays.asList(4, Arrays.asList("p", null, "q")), li, blob),
                Arrays.asList(3, null, Arrays.asList(), null)), plain(out));
    }

    private Schema schema(String stream) throws StreamBaseException {
        // The stream is looked up with FLATTEN, so any capture fields in its schema would appear
        // expanded into plain fields.
        return runner.container.getModule().getMetaData().getStream(new com.melnodor.sb.util.Path(stream),
                CaptureTransformStrategy.FLATTEN).getProps().getSchema();
    }

    /**
     * @return the value with each tuple in it replaced by the list of its field values
     */
    private static Object plain(Object v) throws StreamBaseException {
        // A tuple is first turned into its field values, and the list branch then recurses, so
        // tuples inside lists and inside tuples are flattened too. Any other value, null included,
        // is returned as is.
        if (v instanceof Tuple) {
            v = AppRunner.values((Tuple) v);
        }
        if (v instanceof List) {
            // A new list is built, so the argument is left untouched.
            List<Object> l = new java.util.ArrayList<Object>();
            for (Object o : (List<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }
}
