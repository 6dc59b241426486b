/*
 * Implements the double, int and long conversion functions. Each nested subclass fixes a function
 * name and a target type, and the shared code converts the single child to that type. Generated
 * code coerces the child's calculated value through the target type. calculateCurrentValue
 * evaluates a statically known child directly and otherwise defers to InstanceNamedCFunction.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public class Num extends InstanceNamedCFunction {

    public static class DoubleNum extends Num {

        public static final String NAME = "double";

        public DoubleNum(Location loc, AggregateExpr expression) {
            super(NAME, loc, CType.DOUBLE, expression);
        }

    }

    public static class IntNum extends Num {

        public static final String NAME = "int";

        public IntNum(Location loc, AggregateExpr expression) {
            super(NAME, loc, CType.INT, expression);
        }

    }

    public static class LongNum extends Num {

        public static final String NAME = "long";

        public LongNum(Location loc, AggregateExpr expression) {
            super(NAME, loc, CType.LONG, expression);
        }

    }

    protected Num(String functionName, Location loc, CType type, AggregateExpr gen) {
        super(functionName, loc, type, gen);
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return getType().coerceFrom(getOnlyChild().calculate(block));
    }

    @Override
    public Num copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The copy is a base Num that carries the same function name, location and type, with the
        // first replacement child. Any further list entries are ignored.
        return new Num(getFunctionName(), getLocation(), getType(), children.get(0));
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        AggregateExpr child = getOnlyChild();

        // Shortcut for statically known children. A null static value gives null whatever the
        // target type. Otherwise, only children whose data type is among the supported literal
        // types are converted here, through coerceDynamically.
        if (child.isStaticallyEvaluatable()) {
            Object childStaticVal;
            if ((childStaticVal = child.getStaticValue()) == null) {
                // If our object is null, just return null early
                return null;
            }
            if (CValue.SUPPORTED_LITERALS.contains(child.getType().getDataType())) {
                // For example, int applied to a static literal of a supported type is converted
                // directly from that literal value and its declared type. Other children fall
                // through to the superclass below.
                return getType().coerceDynamically(childStaticVal, child.getType(), this.getLocation());
            }
        }

        // Otherwise, fall back to the superclass calculation
        return super.calculateCurrentValue(env);
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

}
