/*
 * Implements nulllist, which returns a null list whose element type is its one argument's type.
 * The argument's value is never evaluated. score accepts only a single argument whose type yields
 * a complete data type, and instantiate relies on that when it reads args[0] without a length
 * check.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.util.Location;

public class NullList extends COp {
    public static final String NAME = "nulllist";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        CListType retType = CListType.forType(args[0].getType());
        return retType.createNullValue();
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 1 || args[0].getType().createCompleteDataType() == null) {
            return Long.MAX_VALUE;
        }

        return 0; // Exact match
    }

}
