/*
 * Handles the @define entries of a function body: it binds each definition and registers it as a
 * variable instead of producing a value. UnboundFunctionBody calls define on its local context.
 * Every ordinary bind path ends in an error, so a definition list has an effect only through
 * define.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * "@define(e AS name, ...)" in a function body: names for values that the following entries of
 * the body use. It has no value itself; {@link #define} adds the names to the body's context.
 */
public class UnboundDefExpr extends UnboundExpr {

    public UnboundDefExpr(Location loc, List<SBExpr> definitions) {
        super(loc, definitions);
    }

    /** Binds each definition in turn and makes its name visible to the next ones and to ctxt. */
    void define(ExprContext ctxt) throws ExprException {
        // Definitions are handled in order, so a later one may use the name of an earlier one but
        // not the reverse.
        for (SBExpr def : getChildren()) {
            // The cast requires every child to be an UnboundAs; any other child raises
            // ClassCastException.
            UnboundAs as = (UnboundAs) def;
            LocatedString name = as.getName();
            if (name == null) {
                throw new ExprException(def.getLocation(), Msg.format("@define needs a plain name: {0}", def.getStringRep()));
            }
            // Only the child expression is bound, not the AS node, and the result must be a CExpr
            // for the cast to succeed.
            ctxt.addVariable(name.toString(), (CExpr) as.getExpr().bindSingle(ctxt));
        }
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        throw new ExprException(getLocation(), "@define must be followed by an expression");
    }

    @Override
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        // Bypasses the inherited child binding, so the error is raised without binding any
        // definition.
        return constructBoundVersion(ctxt, null);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder b = new StringBuilder("@define(");
        boolean first = true;
        for (SBExpr def : getChildren()) {
            if (!first) {
                b.append(", ");
            }
            first = false;
            b.append(childRep(def, 0, aliases));
        }
        return b.append(')').toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundDefExpr(getLocation(), children);
    }
}
