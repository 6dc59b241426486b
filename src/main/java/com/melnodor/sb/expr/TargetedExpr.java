/*
 * Wraps one bound expression so that it carries the field it produces. Naming prefers a plain-name
 * target and otherwise falls back to the child's own name. Rebuilding over new children goes
 * through the new child's unconditionallyCreateTargetedExpr, so the same target is applied again
 * and the new child decides which targeted class results.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A bound expression together with the field it produces ("expr AS name"). It computes what the
 * expression computes; aggregate state is kept by the expression inside.
 */
public class TargetedExpr extends WrappedCExpr {

    private final AsTarget target;

    public TargetedExpr(LocatedItem loc, AggregateExpr expr, AsTarget target) {
        super(loc, expr);
        this.target = target;
    }

    /** The targeted expression. */
    public AggregateExpr getExpr() {
        return getOnlyChild();
    }

    @Override
    public AsTarget getTarget() {
        return target;
    }

    /** The name of the produced field (for a plain name target), else the expression's name. */
    @Override
    public LocatedString getName() {
        if (target instanceof NamedAsTarget) {
            return ((NamedAsTarget) target).getName();
        }
        // A star target or any other non-name target leaves the naming to the wrapped expression.
        return getOnlyChild().getName();
    }

    /** Whether no aggregate function occurs in the expression. */
    @Override
    public boolean isSimpleExpr() {
        return !containsAggregate();
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used; a rebuilt child that contains an aggregate yields whatever
        // targeted kind that child creates.
        return children.get(0).unconditionallyCreateTargetedExpr(target);
    }
}
