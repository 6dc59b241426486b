/*
 * Represents a bare "*" or "qualifier.*" before binding. When present, the qualifier is the node's
 * only child, so generic tree walks and copies reach it. isStarExpr lets a caller recognise the
 * node. Binding it as an ordinary expression always fails with a message saying it is only allowed
 * in a target list.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.List;

/**
 * "*" or "qualifier.*": all the fields of the inputs, or of one input or tuple. A target list
 * expands it into its fields; it has no value of its own.
 */
public class UnboundStar extends UnboundExpr {

    private final SBExpr qualifier;

    /** qualifier is null for a bare "*". */
    public UnboundStar(SBExpr qualifier, Location loc) {
        // A bare star has no children at all, and a qualified star has exactly the qualifier.
        super(loc, qualifier == null ? Collections.<SBExpr>emptyList() : Collections.singletonList(qualifier));
        this.qualifier = qualifier;
    }

    /** The expression before ".*", or null for a bare "*". */
    public SBExpr getStarQualifier() {
        return qualifier;
    }

    @Override
    public boolean isStarExpr() {
        return true;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        throw new ExprException(getLocation(), Msg.format("\"{0}\" is only allowed in a target list", getStringRep()));
    }

    @Override
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        // Binding goes straight to the error without binding the qualifier. The reported failure
        // is therefore always the star message, even when the qualifier itself could not be bound.
        return constructBoundVersion(ctxt, null);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        // For t the text is "t.*". A qualifier that binds less tightly than a selector is
        // parenthesized.
        return qualifier == null ? "*" : childRep(qualifier, SELECTOR_WEIGHT, aliases) + ".*";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        // An empty child list maps back to a bare star, so a copy keeps whichever form it came
        // from.
        return new UnboundStar(children.isEmpty() ? null : children.get(0), getLocation());
    }
}
