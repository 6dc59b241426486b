/*
 * run compiles and evaluates an expression. It declares nullable int variables a and b in an
 * ExprContext and lets the bound expression write statements into a Block that ends in a return.
 * It then prints that block as Java source with Janino's Unparser, compiles the extra compilation
 * units the optimization context gathered, and runs the source as a script. The tests here and in
 * ExprContextTest call run with concrete a and b and check the value it returns.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.io.StringWriter;

import org.codehaus.janino.Java;
import org.codehaus.janino.ScriptEvaluator;
import org.codehaus.janino.SimpleCompiler;
import org.codehaus.janino.Unparser;
import org.junit.Test;

/**
 * Bound expressions turned into Java source, compiled with Janino and run: the values of the
 * nullable ints a and b are parameters (a, aIsNull, b, bIsNull).
 */
public class GeneratedCodeTest {

    /**
     * A nullable int is held in two Java variables, name and nameIsNull, whose names match the
     * script's parameters.
     */
    private static CVarDecl nullableInt(String name) {
        return new CVarDecl(Location.NOWHERE, CType.INT,
                new VarDecl[] { new VarDecl(Type.INT, name), new VarDecl(Type.BOOLEAN, name + "IsNull") });
    }

    /** The value of the expression (Java null for null) for a and b (null: a null value). */
    static Object run(String text, Integer a, Integer b) throws Exception {
        ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
        ctxt.addVariable("a", nullableInt("a"));
        ctxt.addVariable("b", nullableInt("b"));
        Block body = new Block();
        GenerationContext genCtxt = new GenerationContext(body, null);
        // calculate adds the statements that compute the value to body and returns the value that
        // the return statement uses.
        CValue v = ctxt.parse(text).calculate(genCtxt);
        body.add(new Return(v.toExternalListElement(genCtxt, RuntimeException.class)));

        StringWriter source = new StringWriter();
        Unparser unparser = new Unparser(source);
        OptimizationContext opCtxt = new OptimizationContext("test");
        // createBlockStatement runs before getCompUnits is read, and the units listed there hold
        // the classes of the constants the code refers to.
        unparser.unparseBlockStatement(body.createBlockStatement(opCtxt));
        unparser.close();
        // the classes of the string and schema constants the code refers to
        ClassLoader loader = GeneratedCodeTest.class.getClassLoader();
        // Each unit is compiled with the previous loader as parent, so later units and the script
        // see every earlier class.
        for (Java.CompilationUnit unit : opCtxt.getCompUnits()) {
            SimpleCompiler sc = new SimpleCompiler();
            sc.setParentClassLoader(loader);
            sc.cook(unit);
            loader = sc.getClassLoader();
        }
        ScriptEvaluator se = new ScriptEvaluator();
        se.setParentClassLoader(loader);
        // Names and types match the variables declared by nullableInt.
        se.setParameters(new String[] { "a", "aIsNull", "b", "bIsNull" },
                new Class[] { int.class, boolean.class, int.class, boolean.class });
        se.setReturnType(Object.class);
        se.setThrownExceptions(new Class[] { Exception.class });
        se.cook(source.toString());
        // A null argument is passed as 0 with its IsNull flag set to true.
        return se.evaluate(new Object[] { a == null ? 0 : a, a == null, b == null ? 0 : b, b == null });
    }

    @Test
    public void arithmeticComparisonAndIf() throws Exception {
        assertEquals(7, run("a + b", 3, 4));
        // Multiplying by 2L widens to long: 3 * 2 + 4 = 10L.
        assertEquals(10L, run("a * 2L + b", 3, 4));
        assertEquals(true, run("a < b", 3, 4));
        assertEquals(false, run("a == b", 3, 4));
        assertEquals(6, run("if a > b then a * 2 else b - 1", 3, 2));
        assertEquals(4, run("if a > b then a * 2 else b - 1", 1, 5));
        // Dividing ints gives a double: 3 / 2 = 1.5.
        assertEquals(1.5, run("a / b", 3, 2));
    }

    @Test
    public void nullsPropagate() throws Exception {
        // A null operand makes the arithmetic and the comparison null.
        assertNull(run("a + b", null, 4));
        assertNull(run("a < b", 3, null));
        assertEquals(true, run("isnull(a)", null, 4));
        assertEquals(4, run("if isnull(a) then b else a", null, 4));
    }
}
