/*
 * Base for expressions built from a left and a right child, with a numeric precedence and a
 * per-child precedence requirement derived from it. It also gives subclasses two type checks that
 * reject bad operand types by throwing IllegalArgumentException.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public abstract class CBinaryExpr extends CExpr { 

    private final double precedence;

    protected CBinaryExpr(Location loc, CType type, AggregateExpr l, AggregateExpr r, double precedence) {
        super(loc, type, l, r);
        this.precedence = precedence;
    }

    public double getPrecedence() {
        return precedence;
    }

    public double getPrecedenceRequiredForChild(int childNum) {
        // The right child (childNum 1) needs one more than the left: for Minus at 70 the left
        // needs 70 and the right 71.
        return precedence + childNum;
    }

    private CType getLeftType() {
        return getLeftChild().getType();
    }

    private CType getRightType() {
        return getRightChild().getType();
    }

    protected final void requireSameTypes() {
        // Compares the classes of the two types, not the types themselves, so two instances of the
        // same type class pass.
        if(getLeftType().getClass() != getRightType().getClass()) {
            throw new IllegalArgumentException("arguments to " + getClass().getName() + " are of different types");
        }
    }

    /**
     * Always throws; the message names the expression class and both operand types.
     */
    protected final void badTypes() {
        throw new IllegalArgumentException(Msg.format("{0} cannot take arguments of type {1}/{2}", new Object[]{getClass().getName(), getLeftType(), getRightType()}));
    }

}
