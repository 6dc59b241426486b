/*
 * Declares the expression abstraction that the parser produces and binding consumes. An expression
 * starts unbound, and bindSingle turns it into a typed AggregateExpr within an ExprContext.
 * Children and a settable string form let tree-walking code rebuild or print expressions. The
 * default methods cover plain expressions. Star, list and targeted kinds override the flags and
 * getTarget, and only bound trees support accept.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.visitor.BoundExprVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An expression of the language, bound ({@link AggregateExpr}) or not yet bound (as parsed).
 * Binding against an {@link ExprContext} resolves names and types.
 */
public interface SBExpr extends LocatedItem {

    /** Whether names and types are resolved already. */
    boolean isBound();

    /** The name of the field the expression produces, or null. */
    LocatedString getName();

    List<? extends SBExpr> getChildren();

    int getChildCount();

    SBExpr getChild(int i);

    /**
     * The text used in messages about this expression, such as the unbound error below.
     */
    String getStringRep();

    void setStringRep(String rep);

    /** The bound (typed) version of this expression in the context. */
    AggregateExpr bindSingle(ExprContext ctxt) throws ExprException;

    /** The target the expression carries ("AS ..."), or null. */
    default AsTarget getTarget() {
        return null;
    }

    /** Whether this is a "*" expression, standing for several fields. */
    default boolean isStarExpr() {
        return false;
    }

    /** Whether this stands for a list of expressions (only where a list is expected). */
    default boolean isList() {
        return false;
    }

    /** Walks a bound expression tree with the visitor; unbound expressions cannot be walked. */
    default void accept(BoundExprVisitor v) throws ExprException {
        // The default fails with an unchecked exception instead of ExprException, so walking an
        // unbound tree is not reported as an ordinary user error.
        throw new UnsupportedOperationException("not bound: " + getStringRep());
    }

    /** This expression producing the field target. */
    SBExpr createTargetedExpr(AsTarget target) throws ExprException;

    /** This expression producing the field target, whatever target it had. */
    SBExpr unconditionallyCreateTargetedExpr(AsTarget target) throws ExprException;
}
