/*
 * Computes the least-squares intercept from the shared slope sums, treating sum1 as x: (Σy·Σx² −
 * Σx·Σxy)/(nΣx² − (Σx)²). Example: points (1,3) and (2,5) give (8·5 − 3·13)/(2·5 − 9) = 1.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class Intercept extends SlopeBase {
    public final static String NAME = "intercept";
    
    private static final String INTERCEPT_EXPR = "(({0}.sum2*{0}.sumOfSquares1 - {0}.sum1*{0}.sumOfProducts)/({0}.count*{0}.sumOfSquares1 - {0}.sum1*{0}.sum1) )";
    
    public Intercept(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
        super(NAME, loc, arg1, arg2);
    }
    
    @Override
    protected String getResExpr() {
        return INTERCEPT_EXPR;
    }
    

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Intercept(getLocation(), children.get(0), children.get(1));
    }
    
    @Override
    protected String specialCase() {
        // An empty group yields null, and a zero denominator (all x values equal) yields 0.0
        // instead of dividing.
        return "if {0}.count == 0 then null else if ({0}.sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1) == 0 then 0.0";
    }
}
