/*
 * Tests that AppGenerator turns a parsed EventFlow application into Java classes that compile and
 * load as a MainModule, and that a compile failure names the operator it came from. A shared
 * helper builds the map/filter application with AppIrBuilder, parses its XML into an
 * EventFlowApplication with an empty module resolver and the test typecheck environment, and
 * requires that parsing gave no errors. Each test then generates with its own type name, compiles
 * the results and loads the main class by name from the compiled class loader. The failure test
 * edits a generated method, so it has to generate first, then edit, then compile.
 */
package com.melnodor.sb.appgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;

import org.junit.Test;

/**
 * Generates and compiles applications: In -> Map -> Filter -> Big, Small; and one with every kind of
 * operator the generator handles most.
 */
public class AppGeneratorTest {

    /**
     * Builds and parses the application: the map adds c to the input fields, and the filter splits
     * tuples between Big and Small. A parse error fails the calling test here, before any
     * generation.
     */
    private static EventFlowApplication mapFilterApp() throws Exception {
        AppIrBuilder b = new AppIrBuilder();
        BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
        // All input fields are kept and c = a * 2 is added, so a = 6 gives c = 12, which passes
        // the filter below.
        OperatorIr map = b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", "a * 2"));
        // The filter has a second output port as well as the matching one, since Small is
        // connected to its port 2; tuples with c > 10 leave by port 1.
        OperatorIr filter = b.addFilter("F", true, "c > 10");
        BoxIr big = b.addOutputStream("Big");
        BoxIr small = b.addOutputStream("Small");
        // chain wires each box to the next in order on their default ports, giving In -> M -> F.
        b.chain(in, map, filter);
        b.connect(filter, 1, big, 1);
        b.connect(filter, 2, small, 1);
        AppParseContext ctxt = new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv());
        EventFlowApplication app = EventFlowApplication.create(b.getXML(), "mapfilter.sbapp", ctxt,
                new ModuleParseContext(6), null);
        // The error list is the assertion message, so a failing parse shows what went wrong.
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        return app;
    }

    @Test
    public void mapAndFilterCompileToALoadableMainModule() throws Exception {
        EventFlowApplication app = mapFilterApp();
        // This name is checked below against the generated main class and is used to load that
        // class after compiling.
        Type type = Type.unique("test.appgen.MapFilter");
        AppGenResults results = AppGenerator.generate(app, type, app.getTypecheckEnv(), 0);
        assertEquals(type.getName(), results.getMainClass().getType().getName());

        // The shared data classes are compiled into the loader of the bin dir manager, the default
        // parent.
        CGCompilationResults compiled = results.compile();
        // The class is looked up by the same name in the loader of the compiled results; an absent
        // class would throw ClassNotFoundException here.
        Class<?> main = compiled.getClassLoader().loadClass(type.getName());
        assertTrue(MainModule.class.isAssignableFrom(main));
    }

    /**
     * In(a, b) -> Map (c = a * 2) -> Filter (c > 10, else) -> Union -> BSort (on a) -> Aggregate (tuple
     * window of 3) -> Out; In -> Query (insert into table T, empty output target list) -> Written.
     */
    @Test
    public void everyOperatorKindCompilesToALoadableMainModule() throws Exception {
        AppIrBuilder b = new AppIrBuilder();
        b.addNamedSchema("Row", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
        // The table schema reuses the named schema Row and keys it on a with a btree primary
        // index.
        TableSchemaIr ts = b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "a"));
        DataConstructIr table = b.addQueryTable("T", ts);
        BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
        OperatorIr map = b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", "a * 2"));
        OperatorIr filter = b.addFilter("F", true, "c > 10");
        OperatorIr union = b.addUnion("U", 2);
        // Sorts ascending on a with heap storage; the "2" is passed through to the sort parameters
        // as it stands.
        OperatorIr sort = b.addBSort("S", "a", "2", BSortParamsIr.SortType.ASCENDING, StorageMethod.HEAP);
        // withNone drops the input fields, so the aggregate's output is only n (count) and top
        // (max of c) over a tuple window of 3.
        OperatorIr agg = b.addAggregate("A", p -> p.withDimension("w", d -> d.withNbTupleSize(3))
                .withTargetList(tl -> tl.withNone().fromInput().withInclude("n", "count()").withInclude("top", "max(c)")));
        b.chain(in, map, filter);
        // Both filter ports feed the union, so every tuple reaches the sort whether or not c > 10.
        b.connect(filter, 1, union, 1);
        b.connect(filter, 2, union, 2);
        b.chain(union, sort, agg, b.addOutputStream("Out"));
        // Every input field is inserted into T, FORCE is the action when a write fails, and the
        // output target list selects nothing.
        OperatorIr query = b.addQueryOperator("Q", table, p -> p.withOperation(QueryOperation.WRITE)
                .withWriteType(WriteType.INSERT).withWriteFailAction(WriteFailMode.FORCE)
                .withInsertTargetList(tl -> tl.withAll().fromInput())
                .withTargetList(tl -> tl.withNone().fromInput()));
        b.connect(in, query);
        b.connect(query, b.addOutputStream("Written"));
        EventFlowApplication app = EventFlowApplication.create(b.getXML(), "all.sbapp",
                new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        // Because the query's target list is empty, Written is a stream with zero fields.
        assertEquals(0, app.getStream("Written").getSchema().getFieldCount());

        Type type = Type.unique("test.appgen.AllOperators");
        CGCompilationResults compiled = AppGenerator.generate(app, type, app.getTypecheckEnv(), 0).compile();
        assertTrue(MainModule.class.isAssignableFrom(compiled.getClassLoader().loadClass(type.getName())));
    }

    @Test
    public void codeThatDoesNotCompileNamesTheOperator() throws Exception {
        EventFlowApplication app = mapFilterApp();
        // Generation happens now, but compilation waits until after the edit below, so the edit is
        // in the source that gets compiled.
        AppGenResults results = AppGenerator.generate(app, Type.unique("test.appgen.Broken"), app.getTypecheckEnv(), 0);
        // Break the input method of the filter.
        OperatorGen gen = (OperatorGen) AppGenUtil.getGen((Operator) app.getItem("F"));
        // A call on this to a method that exists nowhere makes the Java compiler reject the
        // generated class.
        gen.methods[0].getBody().add(new MethodCall(new This(), "noSuchMethodAnywhere"));
        try {
            results.compile();
            // Reaching this line means compile accepted the broken method.
            fail("the broken class compiled");
        } catch (CompilationException e) {
            // The message has to name both the missing method and the operator whose code holds
            // it.
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchMethodAnywhere"));
            assertTrue(e.getMessage(), e.getMessage().contains("operator F"));
        }
    }
}
