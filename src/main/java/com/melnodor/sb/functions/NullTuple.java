/*
 * Implements nulltuple, which produces a null tuple whose schema is built from the arguments by
 * the inherited Tuple schema logic. The arguments only shape the type: calculateImpl returns that
 * type's null value without calculating any child. Argument scoring is left to the superclass.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;

public class NullTuple extends Tuple {
    public static final String NAME = "nulltuple";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {

        // we build a schema object from the arguments

        return new COp.CopBasedCExpr(loc, ctxt, CTupleType.forSchema(getSchema(null, loc, args)), args) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                return getType().createNullValue();
            }
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }

}
