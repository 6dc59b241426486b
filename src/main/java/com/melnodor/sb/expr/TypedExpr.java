package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;

/**
 * An expression whose type is known; operator tables score overloads against these.
 */
public interface TypedExpr extends LocatedItem {

    CType getType();
}
