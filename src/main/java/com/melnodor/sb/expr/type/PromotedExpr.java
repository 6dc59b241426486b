/*
 * Converts the value of a single child expression to a wider type. It does this in two ways:
 * calculateImpl converts in generated code, and calculateCurrentValue converts a value evaluated
 * directly in a runtime environment. Purity, string form and precedence all come from the child,
 * so the wrapper adds no text or parentheses when printed. Rebuilding with new children asks the
 * new child's type to promote again rather than reusing this node.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The value of one expression widened to another type (int to long, null to string, ...). It is
 * made by {@link CType#promote} from the child's type and prints as the child does.
 */
public class PromotedExpr extends CExpr {

    /**
     * The target type, also handed to the superclass as this expression's own type.
     */
    protected final CType toType;

    public PromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
        super(location, toType, fromExpr);
        this.toType = toType;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The child's generated value is calculated first and then converted with coerceFrom.
        return toType.coerceFrom(getOnlyChild().calculate(genCtxt));
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        AggregateExpr child = getOnlyChild();
        // The child's declared type is passed along so coerceDynamically knows which
        // representation the runtime value has.
        return toType.coerceDynamically(child.getCurrentValue(env), child.getType(), getLocation());
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }

    @Override
    public double getPrecedence() {
        return getOnlyChild().getPrecedence();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        AggregateExpr child = children.get(0);
        // A new child that already has the target type needs no wrapper and is returned itself.
        // Otherwise promote is called afresh from the child's type.
        return child.getType().equals(toType) ? child : child.getType().promote(getLocation(), toType, child);
    }
}
