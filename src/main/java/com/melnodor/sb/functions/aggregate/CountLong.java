/*
 * Counts into a long state that starts at 0, with or without an argument expression, and picks the
 * matching state expression text for each form.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/** The "countlong" aggregate function.
 */
public class CountLong extends CountBase {
    public final static String NAME = "countlong";
    
    private static final String _NO_EXPRESSION_ARGUMENT = "countlong()";
    private static final String _WITH_EXPRESSION_ARGUMENT = "countlong(_arg)";
    
    public CountLong(Location loc) {
        super(NAME, loc, CType.LONG);
    }
    
    public CountLong(Location loc, AggregateExpr expression) {
        super(NAME, loc, expression, CType.LONG);
    }

    @Override
    protected AggregateExpr createInstance(Location loc, AggregateExpr expr) {
        return new CountLong(loc, expr);
    }
    
    @Override
    protected CValue getInitialStateImpl() {
        // The 0l literal makes the initial state a long zero, matching the CType.LONG result type.
        return CValue.literal(0l);
    }

    @Override
    protected String getAggStateExprImpl() {
        // A null or empty argument array selects the argumentless form; otherwise the fixed
        // countlong(_arg) text is returned.
        if (args == null || args.length == 0) {
            return _NO_EXPRESSION_ARGUMENT;
        }
        else {
            return _WITH_EXPRESSION_ARGUMENT;
        }
    }
}
