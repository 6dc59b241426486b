/*
 * Keeps a read-only list of bindings and answers questions across all of them: the total number of
 * expressions, and the expressions that belong to one tuple handle.
 */
package com.melnodor.sb.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Values for the fields of several tuple items (a table row and its metadata, say).
 */
public class NamedSimpleExprBindings implements Iterable<NamedSimpleExprBinding> {

    private final List<NamedSimpleExprBinding> bindings;

    public NamedSimpleExprBindings(NamedSimpleExprBinding... bindings) {
        // The varargs array is copied into a new list before it is wrapped, so later writes to the
        // caller's array are not seen.
        this.bindings = Collections.unmodifiableList(new ArrayList<NamedSimpleExprBinding>(Arrays.asList(bindings)));
    }

    public List<NamedSimpleExprBinding> getBindings() {
        return bindings;
    }

    @Override
    public Iterator<NamedSimpleExprBinding> iterator() {
        return bindings.iterator();
    }

    /** The number of expressions of all bindings. */
    public int exprCount() {
        int n = 0;
        for (NamedSimpleExprBinding b : bindings) {
            n += b.getExprs().length;
        }
        return n;
    }

    /** The expressions for the tuple item of the handle. */
    public List<TargetedSimpleExpr> getExprs(TupleHandle handle) {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        for (NamedSimpleExprBinding b : bindings) {
            // Handles are compared by identity. Every binding whose item has this handle adds its
            // expressions in binding order, and with no match the list is empty.
            if (b.getTupleItem().getTupleHandle() == handle) {
                ret.addAll(Arrays.asList(b.getExprs()));
            }
        }
        return ret;
    }
}
