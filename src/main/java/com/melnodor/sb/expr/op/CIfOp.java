/*
 * Types and builds the three-argument if operator. score rejects calls whose branches share no
 * supertype and rates the rest by the cost of coercing the condition to bool. instantiate coerces
 * each argument and wraps the three in CLogicalOp.If.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * The operator "if cond then a else b": the condition is coerced to bool, and both branches to
 * their common supertype, which is the type of the result.
 */
public class CIfOp extends CFunctionOp {

    public static final String NAME = "if";

    public CIfOp() {
        super(NAME);
    }

    /**
     * Three arguments, a condition that coerces to bool and branches with a common supertype;
     * the score is the cost of coercing the condition.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Long.MAX_VALUE marks a call this operator cannot take, whatever canCoerceAll says.
        if (args.length != 3) {
            return Long.MAX_VALUE;
        }
        if (Coercer.findSuperType(args[1].getType(), args[2].getType()) == null) {
            return Long.MAX_VALUE;
        }
        return Coercer.rateCoercion(args[0].getType(), CType.BOOL);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The supertype is computed again because instantiate receives nothing from score; a null
        // supertype becomes an error at loc.
        CType type = Coercer.findSuperType(args[1].getType(), args[2].getType());
        if (type == null) {
            throw new ExprException(loc, "The branches of if have the incompatible types "
                    + args[1].getType() + " and " + args[2].getType());
        }
        return new CLogicalOp.If(loc, Coercer.coerce(args[0], CType.BOOL), Coercer.coerce(args[1], type),
                Coercer.coerce(args[2], type));
    }
}
