/*
 * Decides at bind time whether a call names a table function or calls a computed function value.
 * After the inherited bind has bound all arguments, a bare-name callee is looked up in the
 * context's function table, with a lowercase fallback, unless the name is a top-level name or a
 * variable. Otherwise the callee is bound, must have a function type, and becomes a
 * CFunctionCallExpr.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * callee(arg, ...): a call of a function of the context's function table when the callee is a
 * name the table knows, otherwise a call of the function value the callee evaluates to. The
 * children are the arguments; count(*) has no argument.
 */
public class UnboundFunctionCall extends UnboundExpr {

    /**
     * Not among the children, so the inherited bind never binds it; it is bound only when the name
     * is not resolved from the function table.
     */
    private final SBExpr callee;

    public UnboundFunctionCall(List<SBExpr> arguments, SBExpr callee, Location loc) {
        super(loc, withoutStar(arguments));
        this.callee = callee;
    }

    /** A lone bare "*" (as in count(*)) stands for no argument. */
    private static List<SBExpr> withoutStar(List<SBExpr> arguments) {
        // Only an unqualified star is dropped; count(x.*) keeps its argument.
        if (arguments.size() == 1 && arguments.get(0) instanceof UnboundStar
            && ((UnboundStar) arguments.get(0)).getStarQualifier() == null) {
            return new ArrayList<SBExpr>();
        }
        return arguments;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        // The arguments are already bound here, so an argument error is reported even when the
        // callee turns out to be unknown.
        AggregateExpr[] args = boundChildren.toArray(new AggregateExpr[boundChildren.size()]);
        if (callee instanceof UnboundFieldReference) {
            LocatedString name = ((UnboundFieldReference) callee).getFieldName();
            COpTable<String> functions = ctxt.getFunctions();
            String key = name.toString();
            // The exact spelling wins, and lowercase is tried only when the exact one is missing;
            // for example, COUNT becomes count if the table has only count.
            if (!functions.containsKey(key) && functions.containsKey(key.toLowerCase())) {
                key = key.toLowerCase();
            }
            // The table is used when it has the name, or when the name is neither a top-level name
            // nor a variable. So a variable named like a table function still calls the table
            // function, and a name that nothing knows is still looked up in the table.
            if (functions.containsKey(key) || !ctxt.getTopLevelNames().contains(name.toString())
                && !isVariable(ctxt, name)) {
                // an aggregate context finds aggregate functions, which are no CExpr
                return ctxt instanceof AggregateContext ? functions.findAggregate(getLocation(), key, ctxt, args)
                        : functions.find(getLocation(), key, ctxt, args, null);
            }
        }
        AggregateExpr function = callee.bindSingle(ctxt);
        if (!(function.getType() instanceof CFunctionType)) {
            throw new ExprException(getLocation(),
                Msg.format("\"{0}\" is not a function", callee.getStringRep()));
        }
        return new CFunctionCallExpr(getLocation(), function, args);
    }

    private static boolean isVariable(ExprContext ctxt, LocatedString name) {
        try {
            // A lookup failure counts as not a variable instead of propagating.
            return ctxt.getVariable(name) != null;
        } catch (ExprException e) {
            return false;
        }
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder b = new StringBuilder();
        b.append(childRep(callee, SELECTOR_WEIGHT, aliases)).append('(');
        boolean first = true;
        for (SBExpr arg : getChildren()) {
            if (!first) {
                b.append(", ");
            }
            first = false;
            b.append(childRep(arg, 0, aliases));
        }
        return b.append(')').toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        // The callee is kept as it is; only the arguments are replaced.
        return new UnboundFunctionCall(children, callee, getLocation());
    }
}
