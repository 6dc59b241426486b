/*
 * Checks how EventFlow applications, given as XML text or as IR built in code, are typechecked.
 * The checks cover the schema each stream ends up with, which box and port writes each stream, and
 * where errors are reported. Most tests call EventFlowApplication.create, which keeps errors on
 * the application instead of throwing, and then look up streams and boxes by name. App.create is
 * the counterpart that throws. SBAPP and the builder method describe the same graph, so the two
 * results can be compared stream by stream.
 */
package com.melnodor.sb.eventflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.ir.builder.SchemaIrBuilder;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

/**
 * Typechecks EventFlow applications read from their XML.
 */
public class EventFlowApplicationTest {

    /**
     * Each call builds a new context with no modules to resolve and the test typecheck
     * environment, so the tests share no parse state.
     */
    private static AppParseContext parseContext() {
        return new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv());
    }

    /**
     * In(a int, b string) -> Map (adds c = a * 2) -> Filter (c > 10, else) -> Big, Small;
     * Union (Big, Small) -> All.
     */
    private static AppIrBuilder builder(String mapExpression) {
        // Ports passed to connect count from 1, so F's port 1 feeds Big and its port 2 feeds
        // Small.
        AppIrBuilder b = new AppIrBuilder();
        BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
        OperatorIr map = b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", mapExpression));
        // The true here matches autogen-nomatch-port in SBAPP. It gives F a second output for
        // tuples failing c > 10, so F has two outputs and two expressions.
        OperatorIr filter = b.addFilter("F", true, "c > 10");
        BoxIr big = b.addOutputStream("Big");
        BoxIr small = b.addOutputStream("Small");
        // chain links In, M and F in order. F's two outputs and everything after them are wired
        // with explicit connects.
        b.chain(in, map, filter);
        b.connect(filter, 1, big, 1);
        b.connect(filter, 2, small, 1);
        // U is made for 2 inputs, taking Big on port 1 and Small on port 2.
        OperatorIr union = b.addUnion("U", 2);
        b.connect(big, 1, union, 1);
        b.connect(small, 1, union, 2);
        b.connect(union, b.addOutputStream("All"));
        return b;
    }

    private static String app(String mapExpression) {
        // Only the map expression changes, so a test can drop in one that fails to typecheck, such
        // as "zz + 1" naming a field In does not have.
        return builder(mapExpression).getXML();
    }

    /** The application of {@link #builder} as written in an .sbapp file. */
    private static final String SBAPP = String.join("\n",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<modify>",
            "  <add>",
            "    <stream name=\"In\">",
            "      <schema><field name=\"a\" type=\"int\"/><field name=\"b\" type=\"string\"/></schema>",
            "    </stream>",
            "    <box name=\"M\" type=\"map\">",
            "      <input port=\"1\" stream=\"In\"/>",
            "      <output port=\"1\" stream=\"out:M_1\"/>",
            "      <target-list>",
            "        <item name=\"input\" selection=\"all\"/>",
            "        <expressions><change action=\"include\" field=\"c\">a * 2</change></expressions>",
            "      </target-list>",
            "    </box>",
            "    <box name=\"F\" type=\"filter\">",
            "      <input port=\"1\" stream=\"out:M_1\"/>",
            "      <output port=\"1\" stream=\"Big\"/>",
            "      <output port=\"2\" stream=\"Small\"/>",
            "      <param name=\"autogen-nomatch-port\" value=\"true\"/>",
            "      <param name=\"expression.1\" value=\"c &gt; 10\"/>",
            "    </box>",
            "    <output-stream name=\"Big\"/>",
            "    <output-stream name=\"Small\"/>",
            "    <box name=\"U\" type=\"union\">",
            "      <input port=\"1\" stream=\"Big\"/>",
            "      <input port=\"2\" stream=\"Small\"/>",
            "      <output port=\"1\" stream=\"All\"/>",
            "    </box>",
            "    <output-stream name=\"All\"/>",
            "  </add>",
            "</modify>");

    /** Each stream's name with its schema, in the application's order. */
    private static List<String> streams(App app) {
        // The list keeps the order of getStreams, so two lists are equal only when names, kinds,
        // schemas and order all agree.
        List<String> ret = new ArrayList<String>();
        for (Stream s : app.getStreams()) {
            // Input streams are tagged " in " and output streams " out ". Streams between boxes
            // get a plain space, so a change of kind also shows as a difference.
            ret.add(s.getName() + (s.isInputStream() ? " in " : s.isOutputStream() ? " out " : " ") + s.getSchema());
        }
        return ret;
    }

    @Test
    public void typechecksInputMapFilterAndOutputs() throws StreamBaseException {
        // create keeps typecheck errors on the returned application instead of throwing them,
        // which is why the error list is checked first.
        EventFlowApplication app = EventFlowApplication.create(SBAPP, "test.sbapp", parseContext(),
                new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());

        // M keeps a and b and appends c, and the filter passes that schema through, so both
        // outputs have a, b, c with c an int (a * 2).
        String[] fields = { "a", "b", "c" };
        Stream big = app.getStream("Big");
        Stream small = app.getStream("Small");
        assertArrayEquals(fields, big.getSchema().getFieldNames());
        assertArrayEquals(fields, small.getSchema().getFieldNames());
        assertEquals(DataType.INT, big.getSchema().getField(2).getDataType());
        assertTrue(big.isOutputStream() && !big.isInputStream());
        assertTrue(app.getStream("In").isInputStream());

        Operator filter = (Operator) app.getItem("F");
        assertEquals(2, filter.getOutputCount());
        assertEquals(2, ((FilterTypecheckInfo) filter.getTypecheckInfo()).getExprs().size());
        // Source indexes count from 0 while connect ports count from 1. Big comes from F's index
        // 0, and Small, wired to port 2, has index 1.
        assertEquals(filter, big.getSource().getBox());
        assertEquals(1, small.getSource().getIndex());
        Schema mapOut = ((Operator) app.getItem("M")).getOutput(0).getSchema();
        // Neither the filter nor the union changes the schema, so Big and All carry exactly M's
        // output fields.
        assertTrue(mapOut.sameFieldsAs(big.getSchema()));
        assertTrue(app.getStream("All").getSchema().sameFieldsAs(big.getSchema()));
        assertEquals(app.getItem("U"), app.getStream("All").getSource().getBox());

        // the IR read from the file, written back and read again, is the same IR
        String written = app.getAppIrXML();
        // The serialized text is compared rather than the objects, so anything the reader or the
        // writer drops shows up as a text difference.
        AppIr again = XmlVisitorIr.In.readApplicationDoc(Xml.parseString(written));
        assertEquals(written, Xml.serialize(XmlVisitorIr.Out.createApplicationDoc(again, "modify")));
        // the same application built with AppIrBuilder typechecks to the same streams
        EventFlowApplication built = new EventFlowApplication(builder("a * 2").build(), "test", parseContext(),
                new ModuleParseContext(6), false, null);
        assertTrue(built.getErrors().toString(), built.getErrors().isEmpty());
        assertEquals(streams(app), streams(built));
        // The IR read back from the written XML must also typecheck to the same streams, not
        // merely serialize the same.
        assertEquals(streams(app), streams(new EventFlowApplication(again, "test", parseContext(),
                new ModuleParseContext(6), false, null)));
    }

    @Test
    public void reportsUnknownFieldWithItsPlace() throws StreamBaseException {
        // zz is not a field of In, so the map's expression fails to typecheck.
        EventFlowApplication app = EventFlowApplication.create(app("zz + 1"), "bad.sbapp", parseContext(),
                new ModuleParseContext(6), null);
        assertFalse(app.getErrors().isEmpty());
        StreamBaseException first = app.getErrors().getFirst();
        assertTrue(first.getMessage(), first.getMessage().contains("zz"));
        Location where = first.getLocation();
        // The error must point at a real line of the generated XML, not at NOWHERE.
        assertNotEquals(Location.NOWHERE, where);
        assertTrue(where.toString(), where.getLineNumber() > 0);
        // The map failed, so the filter after it is skipped rather than reported again.
        assertNull(((Operator) app.getItem("F")).getTypecheckInfo());
        // No error may mention out:M_1, so the map's failure is not echoed as a second error about
        // its output stream.
        for (StreamBaseException e : app.getErrors().errors()) {
            assertFalse(e.getMessage(), e.getMessage().contains("out:M_1"));
        }

        try {
            // App.create does not collect errors; it throws the first one, which still names zz.
            App.create(app("zz + 1"), "bad.sbapp", parseContext(), new ModuleParseContext(6), null);
            fail("App.create must throw the first error");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage().contains("zz"));
        }
    }

    /** Two boxes of one name, two writing one stream, or XML that is not well-formed: reported at the line. */
    @Test
    public void reportsClashingOperatorsAndBadXmlWithTheirLine() {
        String[][] cases = { { "name=\"U\"", "name=\"F\"", "Operator F is already defined", "24" },
            { "<output port=\"1\" stream=\"All\"/>", "<output port=\"1\" stream=\"Big\"/>",
                "Operator U cannot write stream Big", "27" },
            { "<output-stream name=\"All\"/>", "<output-stream name=\"All\">", "Unable to parse XML", "30" } };
        for (String[] c : cases) {
            StreamBaseException e;
            // A parse failure may arrive as a thrown exception rather than a collected error, so
            // both paths feed the same checks.
            try {
                e = EventFlowApplication.create(SBAPP.replace(c[0], c[1]), "bad.sbapp", parseContext(),
                        new ModuleParseContext(6), null).getErrors().getFirst();
            } catch (StreamBaseException thrown) {
                e = thrown;
            }
            assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
            assertEquals(e.getMessage(), c[3], String.valueOf(e.getLocation().getLineNumber()));
        }
    }

    /** In(x int) -> module reference R (Inner.sbapp with n bound) -> Out, and R2 writing Out too */
    @Test
    public void moduleReferenceBindsParametersAndMayNotWriteAWrittenStream() throws StreamBaseException {
        // The inner module maps its int x to y = x + ${n}. The type of y therefore depends on the
        // value bound to n.
        String inner = String.join("\n", "<modify><add>",
                "<stream name=\"MIn\"><schema><field name=\"x\" type=\"int\"/></schema></stream>",
                "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"MIn\"/><output port=\"1\" stream=\"MOut\"/>",
                "<target-list><item name=\"input\" selection=\"none\"/>",
                "<expressions><change action=\"include\" field=\"y\">x + ${n}</change></expressions></target-list></box>",
                "<output-stream name=\"MOut\"/></add></modify>");
        // R binds n to 2.5, so y becomes x + 2.5, a double, which is what Out is checked to carry.
        String ref = "<module-reference name=\"R\"><input name=\"MIn\" port=\"1\" stream=\"In\"/>"
                + "<output name=\"MOut\" port=\"1\" stream=\"Out\"/><param name=\"file\" value=\"Inner.sbapp\"/>"
                + "<parameter-bindings><binding name=\"n\" value=\"2.5\"/></parameter-bindings></module-reference>";
        String outer = String.join("\n", "<modify><add>",
                "<stream name=\"In\"><schema><field name=\"x\" type=\"int\"/></schema></stream>", ref,
                "<output-stream name=\"Out\"/>", "</add></modify>");
        // The resolver serves the inner text under the name Inner.sbapp, the name R's file param
        // asks for.
        AppParseContext ctxt = new AppParseContext(new com.melnodor.sb.runtime.MemoryModuleResolver("Inner.sbapp", inner),
                TypecheckEnv.createTestTypecheckEnv());
        EventFlowApplication app = EventFlowApplication.create(outer, "outer.sbapp", ctxt, new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        assertEquals(DataType.DOUBLE, app.getStream("Out").getSchema().getField(0).getDataType());

        app = EventFlowApplication.create(outer.replace("<output-stream", ref.replace("\"R\"", "\"R2\"") + "\n<output-stream"),
                "outer.sbapp", ctxt, new ModuleParseContext(6), null);
        StreamBaseException e = app.getErrors().getFirst();
        assertTrue(e.getMessage(), e.getMessage().startsWith("Operator R2 cannot write stream Out"));
        assertEquals(4, e.getLocation().getLineNumber());
    }

    /**
     * In(a int, b string) -> BSort (on a, range 2) -> Aggregate (tuple window of 3: n = count(),
     * top = max(a)) -> Out; a descending bsort is refused.
     */
    @Test
    public void typechecksBSortAndAggregate() throws StreamBaseException {
        AppIrBuilder b = new AppIrBuilder();
        BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
        // The sort is on a with range "2", ascending, stored on the heap.
        OperatorIr sort = b.addBSort("S", "a", "2", BSortParamsIr.SortType.ASCENDING, StorageMethod.HEAP);
        // The window holds 3 tuples. withNone keeps no input fields, so the output has only n and
        // top, and top is an int because a is.
        OperatorIr agg = b.addAggregate("A", p -> p.withDimension("w", d -> d.withNbTupleSize(3))
                .withTargetList(tl -> tl.withNone().fromInput().withInclude("n", "count()").withInclude("top", "max(a)")));
        BoxIr out = b.addOutputStream("Out");
        b.chain(in, sort, agg, out);
        EventFlowApplication app = EventFlowApplication.create(b.getXML(), "agg.sbapp", parseContext(),
                new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        // The bsort reorders tuples but keeps the input schema a, b.
        assertArrayEquals(new String[] { "a", "b" }, ((Operator) app.getItem("S")).getOutput(0).getSchema().getFieldNames());
        assertArrayEquals(new String[] { "n", "top" }, app.getStream("Out").getSchema().getFieldNames());
        assertEquals(DataType.INT, app.getStream("Out").getSchema().getField(1).getDataType());

        ((BSortParamsIr) sort.getOpParams()).setSortType(BSortParamsIr.SortType.DESCENDING);
        EventFlowApplication bad = EventFlowApplication.create(b.getXML(), "agg.sbapp", parseContext(),
                new ModuleParseContext(6), null);
        assertFalse(bad.getErrors().isEmpty());
    }

    /**
     * In(a int) -> Query (read table T(k int, v string) where k == a, nulls when none) -> Out.
     */
    @Test
    public void typechecksQueryReadByKey() throws StreamBaseException {
        AppIrBuilder b = new AppIrBuilder();
        // Row is the table's row schema, and TS puts a btree primary key on k.
        b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
        TableSchemaIr ts = b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k"));
        DataConstructIr table = b.addQueryTable("T", ts);
        BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT));
        // The query reads by primary key, matching k against the input's a. NULL fallback means a
        // missing key gives null table fields instead of dropping the tuple.
        OperatorIr query = b.addQueryOperator("Q", table, p -> p.withOperation(QueryOperation.READ)
                .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a").withFallbackMode(NoMatchMode.NULL)
                .withTargetList(tl -> tl.withAll().fromInput().withAll().fromCurrent()));
        BoxIr out = b.addOutputStream("Out");
        b.chain(in, query, out);
        EventFlowApplication app = EventFlowApplication.create(b.getXML(), "q.sbapp", parseContext(),
                new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        assertArrayEquals(new String[] { "a", "k", "v" }, app.getStream("Out").getSchema().getFieldNames());
        TableQueryTypecheckInfo info = (TableQueryTypecheckInfo) ((Operator) app.getItem("Q")).getTypecheckInfo();
        // A successful typecheck of the read leaves both a plan and the values used when no row
        // matches.
        assertNotNull(info.getPlan());
        assertNotNull(info.getFallbackValues());

    }

    /**
     * In(a int) -> extension point EP of interface x.I (In(a int) -> Out(a int)) with the instances
     * one and two -> Out: the point is a reference to the interface that runs both modules.
     */
    @Test
    public void extensionPointRunsTheModulesOfItsInstances() throws StreamBaseException {
        // The interface and both implementations are declared inside the same make call as the
        // main module. compileModule then typechecks the main module, and getModule returns it.
        EventFlowApplication app = EventFlowApplicationBuilder.make(e -> {
            AppIr iface = e.addInterface("x.I", b -> {
                b.addInputStream("In", s -> s.addField("a", DataType.INT));
                // The interface fixes Out's schema as a single int a, and that is the schema the
                // main module's Out ends up with.
                b.addOutputStream("Out", Optional.of(new SchemaIrBuilder().addField("a", DataType.INT).getSchema()));
            });
            AppIr one = e.addSimpleImplementation("x.One", iface);
            AppIr two = e.addSimpleImplementation("x.Two", iface);
            e.withMainModule(b -> b.chain(b.addInputStream("In", s -> s.addField("a", DataType.INT)),
                    b.addExtensionPoint("EP", iface, c -> c.withModuleInstance(one, "one").withModuleInstance(two, "two")),
                    b.addOutputStream("Out")));
        }).compileModule().getModule();
        assertArrayEquals(new String[] { "a" }, app.getStream("Out").getSchema().getFieldNames());
        ModuleReference ep = (ModuleReference) app.getItem("EP");
        // The instance names come back in the order they were added, one before two.
        assertEquals(Arrays.asList("one", "two"), new ArrayList<String>(ep.getExtensionPointSubApps().keySet()));
        assertEquals("x.One", ep.getExtensionPointSubApps().get("one").getFullyQualifiedTypeName());
    }
}
