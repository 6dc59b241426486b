/*
 * Callback contract for a depth-first walk over bound expression trees. The implementer decides at
 * each node whether to descend, and gets one call on entering and one on leaving each inner node.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;

/**
 * Walks a bound expression tree (see {@code AggregateExpr.accept}): visitEnter on the way down
 * (false: skip the children), visit on a leaf, visitLeave on the way up.
 */
public interface BoundExprVisitor {

    boolean visitEnter(SBExpr expr) throws ExprException;

    boolean visitLeave(SBExpr expr) throws ExprException;

    void visit(SBExpr expr) throws ExprException;
}
