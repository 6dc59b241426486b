/*
 * Parses expression text with ExprContext and checks values three ways. The first is
 * GeneratedCodeTest.run, which generates, compiles and runs code with the int variables a and b.
 * The second is the static value a bound expression computes at compile time, compared with run
 * for the same text. The third is RuntimeExpr evaluators, used for function literals.
 */
package com.melnodor.sb.expr;

import static com.melnodor.sb.expr.GeneratedCodeTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Arrays;

import org.junit.Test;

/**
 * Expression text parsed, typed and bound by {@link ExprContext}, then generated, compiled and run
 * to its value.
 */
public class ExprContextTest {

    /** Through the harness of {@link GeneratedCodeTest}: nullable int variables a and b. */
    @Test
    public void stringListAndConditionalExpressions() throws Exception {
        assertEquals("xABCx", run("'x' + upper('abc') + 'x'", 1, 3));
        // substr takes b = 3 characters of hello from index a = 1, giving ell; indexof counts from
        // 0, so the first l is at 2.
        assertEquals("ell", run("substr('hello', a, b)", 1, 3));
        assertEquals(2, run("indexof('hello', 'l')", 1, 3));
        assertEquals(Arrays.asList(5, 3, 1), run("reverse([a, b, 5])", 1, 3));
        assertEquals(3, run("length([a, b, 3])", 1, 3));
        assertEquals(true, run("contains([a, b], 3)", 1, 3));
        assertEquals(true, run("a between 1 and b", 1, 3));
        assertEquals(false, run("a between 2 and b", 1, 3));
        // A null a makes between null rather than false.
        assertNull(run("a between 1 and b", null, 3));
        // With a = 4 and b = 3 the condition is false, so the else branch gives big.
        assertEquals("big", run("if a < b then 'small' else 'big'", 4, 3));
        assertEquals(6, run("tuple(a as x, b + 3 as y).y", 1, 3));
        // the branches widen field by field, a list field element by element
        assertEquals(Arrays.asList(3.0),
                run("(if a > b then tuple(a as x, [a] as l) else tuple(2L as x, [2.5] as l)).l", 3, 1));
    }

    /**
     * A fresh context on the test typecheck environment with no variables declared, so only
     * constant text binds.
     */
    private static AggregateExpr bind(String text) throws ExprException {
        return new ExprContext(TypecheckEnv.createTestTypecheckEnv()).parse(text);
    }

    /** Nodes without an interpreter of their own get their compile-time value from their code. */
    @Test
    public void staticValuesAgreeWithTheGeneratedCode() throws Exception {
        for (String text : new String[] { "7 / 2", "'a' + 1.5", "'a' < 'b'", "isnull(int(null))", "-int(null)",
                "if 2 > 1 then string(12) else 'x'", "if true then [1] else [2.5]",
                "if true then tuple(1 as x, [1] as l) else tuple(2L as x, [2.5] as l)" }) {
            // Each text's compile-time value must equal what the generated code returns; a and b
            // are passed as 0 and no text uses them, and the text is the assertion message so a
            // failing case names itself.
            assertEquals(text, run(text, 0, 0), bind(text).getStaticValue());
        }
        try {
            // Binding succeeds; the division by zero surfaces only when the static value is asked
            // for, as an EvalException.
            bind("1 + 1 / 0").getStaticValue();
            fail();
        } catch (EvalException e) {
            assertEquals("Division by zero", e.getMessage());
        }
        try {
            // The pattern lower('QQQ') is constant, so it is checked when the call is bound and
            // refused as an ExprException.
            bind("format_time(now(), lower('QQQ'))");
            fail("a constant pattern is checked when the call is bound");
        } catch (ExprException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Illegal pattern character"));
        }
    }

    /** Function literals need the generated data and function classes: run as eval() does. */
    public abstract static class NoArgsIntEval extends EvalInterfaces.IntEval {
        /**
         * Without arguments there is no input data class, so null is returned.
         */
        @Override
        public com.melnodor.sb.dataclass.activevoice.DataClassBase getInputDCB() {
            return null;
        }
    }

    private static int eval(String text) throws Exception {
        // The factory builds an evaluator of NoArgsIntEval's kind over the empty schema, and eval
        // is given null since there is no input.
        return ((EvalInterfaces.IntEval) new RuntimeExpr.Factory(NoArgsIntEval.class, Schema.EMPTY_SCHEMA, null)
                .createEvaluator(null, text, "test", ExprContextTest.class.getClassLoader())).eval(null);
    }

    @Test
    public void functionLiteralsAreCalled() throws Exception {
        assertEquals(8, eval("(function (x int) { x * 2 })(4)"));
        // @define binds p = 2 * 5 = 10 inside the body, so the result is 11.
        assertEquals(11, eval("(function (x int, y int) { @define(x * y as p); p + 1 })(2, 5)"));
        // sumto calls itself by name: 4 + 3 + 2 + 1 + 0 = 10.
        assertEquals(10, eval("function sumto (x int) -> int { if x > 0 then x + sumto(x - 1) else 0 }(4)"));
        assertEquals(10, eval("(function (t (x int, y int)) { t.x * t.y })(tuple(2 as x, 5 as y))"));
        // maplist squares each element to [1, 4, 9], which sums to 14.
        assertEquals(14, eval("sum(maplist(function (v int) { v * v }, [1, 2, 3]))"));
    }
}
