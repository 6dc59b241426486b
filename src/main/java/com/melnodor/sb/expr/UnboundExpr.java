/*
 * Base for parsed expressions. It holds the location and an unmodifiable copy of the children, and
 * drives bottom-up binding: bind binds each child through bindSingle and passes the results, in
 * order, to the subclass's constructBoundVersion. Subclasses that need their own scope override
 * bind instead. Text is cached after the first rendering, and childRep renders children with alias
 * substitution and puts parentheses around them by operator weight.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An expression as parsed, before its names are resolved: binding it against an ExprContext binds
 * the children first and then builds the typed expression of this node
 * ({@link #constructBoundVersion}).
 */
public abstract class UnboundExpr implements SBExpr {

    private final Location location;
    private final List<SBExpr> children;
    /**
     * Null until getStringRep computes it or setStringRep sets it; a value set from outside is
     * returned in place of the computed text.
     */
    private String stringRep;

    protected UnboundExpr(Location location, List<? extends SBExpr> children) {
        // A null location becomes Location.NOWHERE, so getLocation never returns null.
        this.location = location == null ? Location.NOWHERE : location;
        // Copied before wrapping, so later changes to the caller's list do not reach this node.
        this.children = Collections.unmodifiableList(new ArrayList<SBExpr>(children));
    }

    /** Builds the typed expression of this node from its already bound children. */
    protected abstract AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException;

    /** The text of this expression, with names replaced as aliases says (null: none). */
    protected abstract String getStringRepImpl(LocatedStringMap aliases);

    /** The same node over other children. */
    public abstract SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException;

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isBound() {
        return false;
    }

    /** The name the expression gives a field: none unless it has a target. */
    @Override
    public LocatedString getName() {
        return null;
    }

    /** The field this expression produces when it has no "as": none unless overridden. */
    public AsTarget getTarget() {
        return null;
    }

    /** This expression producing the given field. */
    public SBExpr createTargetedExpr(AsTarget target) {
        return new UnboundAs(this, target);
    }

    /**
     * Unlike createTargetedExpr, which UnboundAs overrides, this always wraps this node in a new
     * UnboundAs.
     */
    public SBExpr unconditionallyCreateTargetedExpr(AsTarget target) {
        return new UnboundAs(this, target);
    }

    /** Whether this is a "*" (or "x.*") expression. */
    public boolean isStarExpr() {
        return false;
    }

    @Override
    public List<SBExpr> getChildren() {
        return children;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public SBExpr getChild(int i) {
        return children.get(i);
    }

    @Override
    public String getStringRep() {
        if (stringRep == null) {
            // Computed once, without aliases; later calls return the stored string.
            stringRep = getStringRepImpl(null);
        }
        return stringRep;
    }

    @Override
    public void setStringRep(String rep) {
        this.stringRep = rep;
    }

    @Override
    public String toString() {
        return getStringRep();
    }

    /** Binds the children, then this node. */
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        List<AggregateExpr> bound = new ArrayList<AggregateExpr>(children.size());
        for (SBExpr child : children) {
            // Children are bound left to right, and the first child that throws stops the binding.
            bound.add(child.bindSingle(ctxt));
        }
        return constructBoundVersion(ctxt, bound);
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        return bind(ctxt);
    }

    /** Weight that puts parentheses around any operation, for the base of a selector. */
    protected static final double SELECTOR_WEIGHT = AggregateExpr.ATOM_PRECEDENCE + 1;

    /** The string of a child, in parentheses when it binds less tightly than the given weight. */
    protected static String childRep(SBExpr child, double weight, LocatedStringMap aliases) {
        // With aliases, an unbound child is rendered again with them instead of using its cached
        // text, which was rendered without aliases.
        String s = aliases != null && child instanceof UnboundExpr
            ? ((UnboundExpr) child).getStringRepImpl(aliases) : child.getStringRep();
        // Only UnboundOp children ever get parentheses; with weight 0 an operation is wrapped only
        // if its own weight is below 0.
        if (child instanceof UnboundOp && ((UnboundOp) child).getWeight() < weight) {
            return "(" + s + ")";
        }
        return s;
    }
}
