/*
 * Collects, in a sorted set, the input-schema positions of every field reference met while
 * descending bound expressions. One instance can serve several expressions when reset is called
 * between them. Until that reset, getIndices returns the live set, which later visits keep adding
 * to.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;

import java.util.Set;
import java.util.TreeSet;

/**
 * Collects the indices (in the input schema) of the input fields the visited expressions read.
 * {@link #reset()} starts afresh for the next expression.
 */
public class IndicesReturningNeededFieldsSearch implements BoundExprVisitor {

    private final Schema inputSchema;
    /**
     * A TreeSet keeps the indices ascending and drops duplicates when the same field is referenced
     * more than once.
     */
    private Set<Integer> indices = new TreeSet<Integer>();

    public IndicesReturningNeededFieldsSearch(Schema inputSchema) {
        this.inputSchema = inputSchema;
    }

    @Override
    public boolean visitEnter(SBExpr expr) {
        if (expr instanceof TupleFieldRef) {
            int i = inputSchema.getFieldIndex(((TupleFieldRef) expr).getFieldName());
            // A negative index means the input schema has no field of that name, so nothing is
            // recorded.
            if (i >= 0) {
                indices.add(i);
            }
        }
        // The visitor always descends, so references nested at any depth are found.
        return true;
    }

    @Override
    public boolean visitLeave(SBExpr expr) {
        return true;
    }

    @Override
    public void visit(SBExpr expr) {
    }

    /** The indices found since the last {@link #reset()}, in increasing order. */
    public Set<Integer> getIndices() {
        return indices;
    }

    /** Starts afresh; a set returned before stays as it was. */
    public void reset() {
        // A new set replaces the old one instead of clearing it, so results already handed to
        // callers stay unchanged.
        indices = new TreeSet<Integer>();
    }
}
