package com.melnodor.sb.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import org.junit.Test;

/**
 * Evaluators that eval() makes from expression text at run time.
 */
public class RuntimeExprTest {

    /** An evaluator class as generated for an eval() call site without arguments. */
    public static class NoArgsIntEval extends EvalInterfaces.IntEval {
        @Override
        public DataClassBase getInputDCB() {
            return null;
        }
    }

    private static EvalInterfaces.IntEval create(String text) throws ExprException {
        return (EvalInterfaces.IntEval) new RuntimeExpr.Factory(NoArgsIntEval.class, Schema.EMPTY_SCHEMA, null)
                .createEvaluator(null, text, "test expression", RuntimeExprTest.class.getClassLoader());
    }

    @Test
    public void evaluatesTextOfTheExpectedTypeOnly() throws Exception {
        assertEquals(7, create("1 + 2 * 3").eval(null));
        try {
            create("'seven'");
            fail("a string is not an int");
        } catch (ExprException expected) {
            // the type is checked when the evaluator is made
        }
        try {
            create("if true then null else 1").eval(null);
            fail("an int result cannot be null");
        } catch (EvalException expected) {
            // reported at evaluation
        }
    }
}
