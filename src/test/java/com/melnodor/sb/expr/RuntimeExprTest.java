/*
 * Tests the evaluators that RuntimeExpr.Factory builds from expression text at run time. The
 * factory takes an abstract evaluator class, whose kind fixes the expected result type, and the
 * schema of the arguments. The returned object is cast to that class and called with a data-class
 * input built from a tuple of that schema. A class without arguments has no input data class and
 * is called with null.
 */
package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.runtime.exceptions.EvalException;

import org.junit.Test;

/**
 * Evaluators that eval() makes from expression text at run time.
 */
public class RuntimeExprTest {

    /** An evaluator class as generated for an eval() call site without arguments. */
    public abstract static class NoArgsIntEval extends EvalInterfaces.IntEval {
        @Override
        public DataClassBase getInputDCB() {
            return null;
        }
    }

    /**
     * IntEval makes int the expected type, and the empty schema gives no arguments.
     */
    private static EvalInterfaces.IntEval create(String text) throws ExprException {
        return (EvalInterfaces.IntEval) new RuntimeExpr.Factory(NoArgsIntEval.class, Schema.EMPTY_SCHEMA, null)
                .createEvaluator(null, text, "test expression", RuntimeExprTest.class.getClassLoader());
    }

    @Test
    public void evaluatesTextOfTheExpectedTypeOnly() throws Exception {
        assertEquals(7, create("1 + 2 * 3").eval(null));
        try {
            // A string literal is refused when the evaluator is made, before any eval.
            create("'seven'");
            fail("a string is not an int");
        } catch (ExprException expected) {
            // the type is checked when the evaluator is made
        }
        try {
            // The if is typed int, so it is accepted, but returning its null fails in eval.
            create("if true then null else 1").eval(null);
            fail("an int result cannot be null");
        } catch (EvalException expected) {
            // reported at evaluation
        }
    }

    /** An evaluator class of a string-valued eval() with arguments (x int, s string). */
    public abstract static class ArgsStringEval extends EvalInterfaces.StringEval {
        @Override
        public DataClassBase getInputDCB() {
            // The input data class comes from the evaluator's own input schema.
            return DataClassFactories.getDataClass(getInputSchema());
        }
    }

    @Test
    public void evaluatesOperatorsOnTheArguments() throws Exception {
        // x is field 0 and s is field 1, and the expression names them directly.
        Schema args = new Schema(null, new Schema.Field("x", CompleteDataType.forInt()),
                new Schema.Field("s", CompleteDataType.forString()));
        EvalInterfaces.StringEval e = (EvalInterfaces.StringEval) new RuntimeExpr.Factory(ArgsStringEval.class, args,
                null).createEvaluator(null, "if x > 1 && s != 'b' then s + string(x * 10 - 1) else null",
                "test expression", RuntimeExprTest.class.getClassLoader());
        // x = 2 and s = a pass the test, giving a + string(2 * 10 - 1) = a19.
        assertEquals("a19", e.eval(arguments(e, 2, "a")));
        // x = 1 fails x > 1, and below s = b fails s != 'b', so both take the null branch.
        assertNull(e.eval(arguments(e, 1, "a")));
        assertNull(e.eval(arguments(e, 2, "b")));
        assertNull("a null field makes the comparison null", e.eval(arguments(e, null, "a")));
    }

    private static DataClassBase arguments(EvalInterfaces.StringEval e, Integer x, String s) throws Exception {
        // Field 0 is left unset for a null x, which the last assertion treats as a null field.
        Tuple t = e.getInputSchema().createTuple();
        if (x != null) {
            t.setInt(0, x);
        }
        t.setString(1, s);
        // The tuple is turned into the data class the evaluator reads.
        return DataClassFactories.getTupleFactory(e.getInputSchema(), null).fromTuple(t);
    }
}
