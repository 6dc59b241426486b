/*
 * Defines count, which keeps an int state starting at 0 and counts either rows or the non-null
 * values of its argument through the expressions in CountBase. It also defines countif, which
 * rewrites its condition into an If expression that yields null when the condition fails, and then
 * counts that expression with an ordinary Count.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class Count extends CountBase {
	public static final String NAME="count";
    public static final String NAME_COUNT_IF = "countif";
    public static final COp COUNT_IF = new COp() {
		@Override
		protected String getFunctionName() {			return NAME_COUNT_IF;		}
		
		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		    AggregateExpr arg;
		    // countif(cond) counts If(cond, true, null). countif(x, cond) counts If(cond, x, null
		    // of x's type), so a row is counted only when cond holds and x is not null.
		    if (args.length == 1)
		        arg = new CLogicalOp.If(loc, args[0], CValue.literal(true), CValue.nullValue(CType.BOOL));
		    else
		        arg = new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));    
		    return new Count(loc, arg);
		}
		
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            switch (args.length) {
            case 1:
                // The one-argument form matches only when that argument is BOOL.
                if (args[0].getType().equals(CType.BOOL)) {
                    return 0;
                }
                return Long.MAX_VALUE;
            case 2:
                // In the two-argument form the condition is the second argument. A non-BOOL
                // condition falls through to default and is rejected.
                if (args[1].getType().equals(CType.BOOL)) {
                    return 0;
                }
            default:
                return Long.MAX_VALUE;
            }
        }
	};
    private final static String _NO_ARGUMENT_COUNT = "count()";
    private final static String _WITH_ARGUMENTS_EXPRESSION = "count(_arg)";
    
    public Count(Location loc) {
        super(NAME, loc, CType.INT);
    }
    
    public Count(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, CType.INT);
    }

    @Override
    protected AggregateExpr createInstance(final Location loc, final AggregateExpr expr) {
        return new Count(loc, expr);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return CValue.literal(0);
    }

    @Override
    protected String getAggStateExprImpl() {
        // With no argument the state expression is count(); with an argument it is count(_arg).
        if(args == null || args.length == 0) {
            return _NO_ARGUMENT_COUNT;
        }
        return _WITH_ARGUMENTS_EXPRESSION;
    }
}
