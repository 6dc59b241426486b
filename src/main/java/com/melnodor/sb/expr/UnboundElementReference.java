/*
 * Indexing of a list: the base and the index are bound as the two children, and
 * BoundElementReference.validateAndCreate checks them and builds the result. The location spans
 * from the base to the index.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * list[index]: an element of a list.
 */
public class UnboundElementReference extends UnboundExpr {

    public UnboundElementReference(SBExpr base, SBExpr index) {
        super(Location.superSet(base, index), Arrays.asList(base, index));
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        return BoundElementReference.validateAndCreate(getLocation(), boundChildren.get(0), boundChildren.get(1));
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        // The base is put in parentheses when it is an operation, as in (a + b)[0]; the index
        // never is.
        return childRep(getChild(0), SELECTOR_WEIGHT, aliases) + "["
            + childRep(getChild(1), 0, aliases) + "]";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundElementReference(children.get(0), children.get(1));
    }
}
