/*
 * Computes the population covariance from the shared slope sums, dividing by n² instead of n(n−1):
 * (n·Σxy − Σx·Σy)/n². Example: pairs (1,2) and (3,6) give (40−32)/4 = 2.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class CovarianceP extends SlopeBase {
    public final static String NAME = "covariancep";
    
    private static final String COVARIANCEP_EXPR = "(({0}.count * {0}.sumOfProducts - {0}.sum1 * {0}.sum2)/({0}.count * {0}.count))";
    /**
     * An empty group yields null, and a single value (count 1 or −1) yields 0.0 without evaluating
     * the division.
     */
    private static final String IF_0_THEN_NULL_ELSE_0 =  "if {0}.count == 0 then null else if {0}.count == 1 or {0}.count == -1 then 0.0";
    public  CovarianceP(Location loc, AggregateExpr price, AggregateExpr index) {
        super(NAME, loc, price, index);
    }

    @Override
    protected String getResExpr() {
        return COVARIANCEP_EXPR;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CovarianceP(getLocation(), children.get(0), children.get(1));
    }
    
    @Override
    protected String specialCase() {
        return IF_0_THEN_NULL_ELSE_0;
    }
}
