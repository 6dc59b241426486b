package com.melnodor.sb.appgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.builder.AppIrBuilder;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;

import org.junit.Test;

/**
 * Generates and compiles an application: In -> Map -> Filter -> Big, Small.
 */
public class AppGeneratorTest {

    private static EventFlowApplication mapFilterApp() throws Exception {
        AppIrBuilder b = new AppIrBuilder();
        BoxIr in = b.addInputStream("In", s -> s.addField("a", DataType.INT).addField("b", DataType.STRING));
        OperatorIr map = b.addMap("M", tl -> tl.withAll().fromInput().withInclude("c", "a * 2"));
        OperatorIr filter = b.addFilter("F", true, "c > 10");
        BoxIr big = b.addOutputStream("Big");
        BoxIr small = b.addOutputStream("Small");
        b.chain(in, map, filter);
        b.connect(filter, 1, big, 1);
        b.connect(filter, 2, small, 1);
        AppParseContext ctxt = new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv());
        EventFlowApplication app = EventFlowApplication.create(b.getXML(), "mapfilter.sbapp", ctxt,
                new ModuleParseContext(6), null);
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        return app;
    }

    @Test
    public void mapAndFilterCompileToALoadableMainModule() throws Exception {
        EventFlowApplication app = mapFilterApp();
        Type type = Type.unique("test.appgen.MapFilter");
        AppGenResults results = AppGenerator.generate(app, type, app.getTypecheckEnv(), 0);
        assertEquals(type.getName(), results.getMainClass().getType().getName());

        // The shared data classes are compiled into the loader of the bin dir manager, the default
        // parent.
        CGCompilationResults compiled = results.compile();
        Class<?> main = compiled.getClassLoader().loadClass(type.getName());
        assertTrue(MainModule.class.isAssignableFrom(main));
    }

    @Test
    public void codeThatDoesNotCompileNamesTheOperator() throws Exception {
        EventFlowApplication app = mapFilterApp();
        AppGenResults results = AppGenerator.generate(app, Type.unique("test.appgen.Broken"), app.getTypecheckEnv(), 0);
        // Break the input method of the filter.
        OperatorGen gen = (OperatorGen) AppGenUtil.getGen((Operator) app.getItem("F"));
        gen.methods[0].getBody().add(new MethodCall(new This(), "noSuchMethodAnywhere"));
        try {
            results.compile();
            fail("the broken class compiled");
        } catch (CompilationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchMethodAnywhere"));
            assertTrue(e.getMessage(), e.getMessage().contains("operator F"));
        }
    }
}
