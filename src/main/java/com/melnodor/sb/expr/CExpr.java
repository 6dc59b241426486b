/*
 * Base for bound expressions whose generated value depends only on their inputs. It declares
 * calculateImpl abstract again, so every subclass must emit its own statements, and it reports how
 * many Java components its value occupies.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A bound expression that generated code computes directly from its inputs (no aggregate state):
 * {@link #calculateImpl} emits the statements and returns the value.
 */
public abstract class CExpr extends AggregateExpr {

    protected CExpr(LocatedItem loc, CType type, AggregateExpr... children) {
        super(loc, type, children);
    }

    protected CExpr(LocatedItem loc, CType type, List<? extends AggregateExpr> children) {
        super(loc, type, children);
    }

    @Override
    protected abstract CValue calculateImpl(GenerationContext genCtxt);

    /** The number of Java components a value of this expression's type has. */
    public int getDeclCount() {
        // This is the type's class count, one Java component per class.
        return getType().getClassCount();
    }
}
