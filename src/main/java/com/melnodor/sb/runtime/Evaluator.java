/*
 * Runs expressions given as text through the interpreter instead of generated code: each string is
 * parsed in an ExprContext and its current value computed in a RuntimeEnv. Failures never
 * propagate: each one is kept in its Result, so a batch continues past a bad expression. The
 * module entry point builds its context from the environment's typecheck environment and injects
 * the fields of an optional tuple under the qualifier input.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Evaluates expression text at run time, outside generated code: the expression is parsed and
 * bound in a context and computed by the interpreter (see {@code AggregateExpr.getCurrentValue}).
 */
public final class Evaluator {

    private Evaluator() {
    }

    /** The value of an evaluation, or what it threw. */
    public static final class Result {
        private final Object value;
        private final Throwable throwable;

        private Result(Object value, Throwable throwable) {
            this.value = value;
            this.throwable = throwable;
        }

        public Object getValue() {
            return value;
        }

        public boolean isThrowable() {
            return throwable != null;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }

    /** Evaluates each expression in the context; an expression in error gives its exception. */
    public static Result[] evaluate(String[] exprs, ExprContext ctxt) {
        return evaluate(exprs, ctxt, RuntimeEnv.DEFAULT_STATIC);
    }

    private static Result[] evaluate(String[] exprs, ExprContext ctxt, RuntimeEnv env) {
        // There is one result for each input, in the same order; an empty array gives an empty
        // result.
        Result[] ret = new Result[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            try {
                CExpr e = ctxt.parse(exprs[i]);
                ret[i] = new Result(e.getCurrentValue(env), null);
            } catch (Exception e) {
                ret[i] = new Result(null, e);
            }
        }
        return ret;
    }

    /** Evaluates the expression in the environment the module runs in. */
    public static Result evaluateWithModule(Module module, String expr, RuntimeEnv env) {
        return evaluateWithModule(module, expr, env, null);
    }

    /** Evaluates the expression in the module's environment with the tuple's fields as variables (none for null). */
    public static Result evaluateWithModule(Module module, String expr, RuntimeEnv env, Tuple tuple) {
        // A null environment gives a context with no typecheck environment, and evaluation falls
        // back to DEFAULT_STATIC.
        ExprContext ctxt = new ExprContext(env == null ? null : env.getTypecheckEnv());
        try {
            // The tuple's fields become variables, and the whole tuple can be reached as input
            // when all its fields have literal types; a null tuple adds nothing.
            EvalUtil.injectVariables(ctxt, "input", tuple);
        } catch (EvalException e) {
            // A field that cannot be read is reported through the Result, not thrown.
            return new Result(null, e);
        }
        return evaluate(new String[] { expr }, ctxt, env == null ? RuntimeEnv.DEFAULT_STATIC : env)[0];
    }
}
