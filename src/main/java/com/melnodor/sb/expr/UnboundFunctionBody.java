/*
 * Binds a sequence of entries in a private child context, so @define names stay local to the body.
 * Definitions add variables, expressions are bound, and the last expression's result becomes the
 * body's value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The body of a function literal: @define entries and expressions separated by ";". The value is
 * that of the last expression; each @define names values for the entries after it.
 */
public class UnboundFunctionBody extends UnboundExpr {

    public UnboundFunctionBody(Location loc, List<SBExpr> entries) {
        super(loc, entries);
    }

    @Override
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        ExprContext local = new ExprContext(ctxt);
        AggregateExpr value = null;
        for (SBExpr entry : getChildren()) {
            if (entry instanceof UnboundDefExpr) {
                ((UnboundDefExpr) entry).define(local);
                // Resetting the value to null makes a trailing @define an error even after earlier
                // expressions; for example, "x; @define(1 AS y)" fails.
                value = null;
            } else {
                // Earlier expressions are bound too, so their errors surface, but only the last
                // value is kept.
                value = entry.bindSingle(local);
            }
        }
        if (value == null) {
            throw new ExprException(getLocation(), "A function body must end with an expression");
        }
        return value;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        // Delegates to the overriding bind so both entry points share the local context logic.
        return bind(ctxt);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder b = new StringBuilder();
        for (SBExpr entry : getChildren()) {
            if (b.length() > 0) {
                b.append("; ");
            }
            b.append(childRep(entry, 0, aliases));
        }
        return b.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundFunctionBody(getLocation(), children);
    }
}
