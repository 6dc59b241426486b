/*
 * Base for an expression that converts a single child to another type; it is purely functional
 * exactly when that child is, and prints as the target type's string followed by the child's
 * representation in parentheses.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public abstract class CCoercedExpr extends CExpr {

    private final AggregateExpr from;

    public CCoercedExpr(Location loc, CType type, AggregateExpr from) {
        super(loc, type, from);
        this.from = from;
    }
    
    @Override
    public boolean isPurelyFunctional() {
        return from.isPurelyFunctional();
    }
    
    @Override
    protected String getStringRepImpl() {
        return getType().toString() + "(" + from.getStringRep() + ")";
    }

}
