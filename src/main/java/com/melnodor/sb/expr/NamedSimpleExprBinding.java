/*
 * Pairs a tuple item with a fixed array of targeted expressions and an optional bind context. The
 * array is copied from the given list, so later changes to that list do not reach the binding.
 */
package com.melnodor.sb.expr;

import java.util.List;

/**
 * Values for the fields of a tuple item: one expression per field, each targeted at the field it
 * gives a value to.
 */
public class NamedSimpleExprBinding {

    private final TupleItem tupleItem;
    private final TargetedSimpleExpr[] exprs;
    private final TargetList.BindContext bindContext;

    public NamedSimpleExprBinding(TupleItem tupleItem, List<TargetedSimpleExpr> exprs) {
        // Without a bind context, getBindContext returns null.
        this(tupleItem, exprs, null);
    }

    /** @param bindContext where the expressions came from (field names to locations); may be null */
    public NamedSimpleExprBinding(TupleItem tupleItem, List<TargetedSimpleExpr> exprs,
            TargetList.BindContext bindContext) {
        this.tupleItem = tupleItem;
        this.exprs = exprs.toArray(new TargetedSimpleExpr[exprs.size()]);
        this.bindContext = bindContext;
    }

    public TupleItem getTupleItem() {
        return tupleItem;
    }

    /** The expressions; the array is this binding's own, so replacing an entry changes it. */
    public TargetedSimpleExpr[] getExprs() {
        return exprs;
    }

    public TargetList.BindContext getBindContext() {
        return bindContext;
    }
}
