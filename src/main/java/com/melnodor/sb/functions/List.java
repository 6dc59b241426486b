/*
 * Resolves list(...) calls. score accepts any non-empty set of arguments whose common supertype
 * exists and is not NULL. instantiate then builds a CListExpr whose element type is that
 * supertype.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class List extends COp {

    public static final String NAME = "list";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    public static final COp INSTANCE = new List();

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // With no arguments there is no element type to derive, so the call is rejected.
        if (args.length == 0) {
            return Long.MAX_VALUE;
        }

        CType sup = Coercer.findSuperType(args);
        // Arguments that are all null, for example list(null, null), give the NULL supertype and
        // are rejected as well.
        if (sup == null || sup.equals(CType.NULL)) {
            return Long.MAX_VALUE;
        } else {
            return 0L;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {
        // The supertype is computed again from the same arguments; the assert relies on score
        // having accepted them.
        CType elementCType = Coercer.findSuperType(args);
        assert(elementCType != null);
        return new CListExpr(loc, CListType.forType(elementCType), args);
    }
}
