/*
 * The parsed form of an AS clause: a single child expression plus its target, which binding hands
 * to the bound child's unconditionallyCreateTargetedExpr. Retargeting builds a new node over the
 * same child instead of nesting one AS inside another, and copies keep the target. The star checks
 * decide whether a starred child still needs expanding or is already a target pattern.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Collections;
import java.util.List;

/**
 * "expr AS target": an expression with the name (or star pattern) of the field it produces.
 */
public class UnboundAs extends UnboundExpr {

    private final AsTarget target;

    public UnboundAs(SBExpr expr, AsTarget target) {
        // Takes the child's location, so errors point at the expression rather than at the AS
        // keyword.
        super(expr.getLocation(), Collections.singletonList(expr));
        this.target = target;
    }

    public SBExpr getExpr() {
        return getChild(0);
    }

    @Override
    public AsTarget getTarget() {
        return target;
    }

    /** The field name, for a plain name target. */
    @Override
    public LocatedString getName() {
        // A star target yields null here, which UnboundDefExpr rejects as not a plain name.
        return target instanceof NamedAsTarget ? ((NamedAsTarget) target).getName() : null;
    }

    /** A star with a star target ("x.* AS p_*") is a target already, not a star to target. */
    @Override
    public boolean isStarExpr() {
        // For example, "x.* AS p_*" returns false, while "x.* AS y" returns true because its
        // target is a name and its child is a star.
        return !(target instanceof StarTarget) && getExpr() instanceof UnboundExpr
            && ((UnboundExpr) getExpr()).isStarExpr();
    }

    /** The expression producing another field: the target replaces this one. */
    @Override
    public SBExpr createTargetedExpr(AsTarget newTarget) {
        // Wrapping getExpr() rather than this node retargets "e AS a" to "e AS b", not "e AS a AS
        // b".
        return new UnboundAs(getExpr(), newTarget);
    }

    /** Whether this is "qualifier.* AS ..." with a qualifier. */
    public boolean hasStarQualifier() {
        return getStarQualifier() != null;
    }

    /** The qualifier of the starred expression, or null. */
    public SBExpr getStarQualifier() {
        return getExpr() instanceof UnboundStar ? ((UnboundStar) getExpr()).getStarQualifier() : null;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        return boundChildren.get(0).unconditionallyCreateTargetedExpr(target);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        // The text after AS is the target's toString.
        return childRep(getExpr(), 0, aliases) + " AS " + target;
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundAs(children.get(0), target);
    }
}
