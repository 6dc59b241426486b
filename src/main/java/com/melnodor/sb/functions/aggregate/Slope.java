package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class Slope extends SlopeBase
{
    public static final String NAME = "slope"; //$NON-NLS-1$

    /**
     * Least-squares slope: (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²). For the points (1,2), (2,4), (3,6),
     * this gives (3·28 − 6·12) / (3·14 − 36) = 12/6 = 2.
     */
    private static final String SLOPE_EXPR = "(("+ //$NON-NLS-1$
                                             " {0}.sumOfProducts*{0}.count" +  //$NON-NLS-1$
                                             " -" +  //$NON-NLS-1$
                                             " {0}.sum1*{0}.sum2" + //$NON-NLS-1$
                                             ")" + //$NON-NLS-1$
                                             "/" + //$NON-NLS-1$
                                             "(" + //$NON-NLS-1$
                                             "{0}.sumOfSquares1*{0}.count" + //$NON-NLS-1$
                                             " -" + //$NON-NLS-1$
                                             " {0}.sum1*{0}.sum1)" + //$NON-NLS-1$
                                             ")"; //$NON-NLS-1$

    public Slope(Location loc, AggregateExpr arg1, AggregateExpr arg2)
    {
        super(NAME, loc, arg1, arg2);
    }

    @Override
    protected String getResExpr()
    {
        return SLOPE_EXPR;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException
    {
        return new Slope(getLocation(), children.get(0), children.get(1));
    }

    @Override
    protected String specialCase()
    {
        // null if there is no input;
        // if all the first values are the same the divisor above is 0, and the slope is returned as 0
        return "if {0}.count == 0 " + //$NON-NLS-1$
               "then null " +  //$NON-NLS-1$
               "else if ({0}.sumOfSquares1*{0}.count - {0}.sum1*{0}.sum1) == 0 " + //$NON-NLS-1$
               "then 0.0"; //$NON-NLS-1$
    }



}
