/*
 * Implements the string(expr) conversion by wrapping the expression that COpTable.coerceToString
 * produces for the argument. Code generation is delegated entirely to that coerced expression.
 * When the coerced expression can be evaluated statically, its value is returned directly.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class StringTypeConversion extends InstanceNamedCFunction {
    public static final String NAME = "string";
    private final AggregateExpr stringExpr;

    public StringTypeConversion(Location loc, AggregateExpr expression) {
        // The super call must come first, so the coercion is computed twice: once for the result
        // type and once to keep.
        super(NAME, loc, COpTable.coerceToString(expression).getType(), expression);
        stringExpr = COpTable.coerceToString(expression);
    }

    /**
     * Used for copies, so that an already coerced expression is reused.
     */
    private StringTypeConversion(String functionName, Location loc, AggregateExpr expression, AggregateExpr actual) {
        super(functionName, loc, actual.getType(), expression);
        stringExpr = actual;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    final protected CValue calculateImpl(GenerationContext block) {
        return stringExpr.calculate(block);
    }

    /**
     * Returns the static string value when it can be evaluated statically.
     */
    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        if (stringExpr.isStaticallyEvaluatable()) {
            Object o = stringExpr.getStaticValue();
            // A static string value is either null or a String.
            assert (o == null || o instanceof String) : " expecting value to be of string object " + o;
            return o;
        } else {
            return super.calculateCurrentValue(env);
        }
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Coerces the new child again, so the copy reflects the replacement argument.
        return new StringTypeConversion(NAME, getLocation(), children.get(0), COpTable.coerceToString(children.get(0)));
    }

}
