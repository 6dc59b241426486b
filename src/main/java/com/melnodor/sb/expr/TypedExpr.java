/*
 * Exposes only a type and whether the expression is named, so overloads can be scored without
 * knowing the concrete expression classes.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;

/**
 * An expression whose type is known; operator tables score overloads against these.
 */
public interface TypedExpr extends LocatedItem {

    CType getType();

    /** Whether the expression carries a name for the field it produces (as with AS). */
    boolean isExplicitlyNamed();
}
