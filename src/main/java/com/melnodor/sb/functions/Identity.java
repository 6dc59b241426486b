/*
 * The identity conversion node. It takes its type and its purity from its single argument, and in
 * generated code and in direct evaluation alike it passes the argument's value through unchanged,
 * nulls included.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The conversion of a value to its own type, such as int(an int): the value itself.
 */
public class Identity extends CFunction {

    public Identity(Location loc, AggregateExpr arg) {
        // The result type is copied from the argument, so wrapping an expression never changes its
        // type.
        super(loc, arg.getType(), arg);
    }

    /**
     * Named after the type, as the conversion was written: int, long, double or bool.
     */
    @Override
    public String getFunctionName() {
        // The name comes from the node's type, which is the argument's type.
        return getType().toString();
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // Returns the child's value directly and adds no variable or null check to the generated
        // block.
        return getOnlyChild().calculate(block);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        return getOnlyChild().getCurrentValue(env);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used, since the conversion has exactly one argument.
        return new Identity(getLocation(), children.get(0));
    }
}
