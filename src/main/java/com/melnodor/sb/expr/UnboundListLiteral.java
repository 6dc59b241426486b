/*
 * Binds a bracketed list literal by handing its bound elements to the standard "list" function, so
 * an element-type rule or a mismatch error comes from that function. The element expressions are
 * the node's children, and the text form prints them back between brackets.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * [a, b, ...]: a list of the elements' common type, built as the list() function would.
 */
public class UnboundListLiteral extends UnboundExpr {

    public UnboundListLiteral(Location loc, List<SBExpr> elements) {
        super(loc, elements);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        AggregateExpr[] args = boundChildren.toArray(new AggregateExpr[boundChildren.size()]);
        // No sugar is passed because the literal is the only written form. An empty literal
        // reaches the lookup with no arguments.
        return CStandardFunctions.get().find(getLocation(), "list", ctxt, args, null);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder b = new StringBuilder("[");
        for (SBExpr e : getChildren()) {
            // The separator goes in only after the first element, because the builder holds more
            // than "[" from then on. Elements a and b + 1 print as "[a, b + 1]".
            if (b.length() > 1) {
                b.append(", ");
            }
            b.append(childRep(e, 0, aliases));
        }
        return b.append(']').toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundListLiteral(getLocation(), children);
    }
}
