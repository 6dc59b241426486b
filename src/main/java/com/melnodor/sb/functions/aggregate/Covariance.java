/*
 * Computes the sample covariance from the running sums in the shared slope state: (n·Σxy −
 * Σx·Σy)/(n(n−1)). Example: pairs (1,2) and (3,6) give Σxy=20, Σx=4, Σy=8, n=2, so (40−32)/2 = 4.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class Covariance extends SlopeBase {
    public final static String NAME = "covariance";
    
    private static final String COVARIANCE_EXPR = "(({0}.count*{0}.sumOfProducts - {0}.sum1*{0}.sum2)/({0}.count*({0}.count - 1)))";
    /**
     * Count 0, 1 or −1 yields null before the division is reached, since n(n−1) is 0 in each of
     * these cases.
     */
    private static final String IF_0_OR_1_THEN_NULL = "if {0}.count == 0 or {0}.count == 1 or {0}.count == -1 then null";

    public Covariance(Location loc, AggregateExpr price, AggregateExpr index) {
        super(NAME, loc, price, index);
    }

    @Override
    protected String getResExpr() {
        return COVARIANCE_EXPR;
    }

    
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Covariance(getLocation(), children.get(0), children.get(1));
    }
    
    @Override
    protected String specialCase() {
        return IF_0_OR_1_THEN_NULL;
    }
}
