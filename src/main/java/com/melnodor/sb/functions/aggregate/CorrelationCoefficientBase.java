/*
 * Builds the correlation result as expression text from the count, sum, sum-of-squares and
 * sum-of-products fields of the state kept by SlopeBase. Each {0} in the text is replaced with
 * "_state" by MessageFormat.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

abstract class CorrelationCoefficientBase extends SlopeBase {
    public CorrelationCoefficientBase(String functionName, Location loc, AggregateExpr arg1, AggregateExpr arg2){
        super(functionName, loc, arg1, arg2);
    }
    
    /**
     * The numerator is n·Σxy − Σx·Σy and each STDEV term is sqrt(n·Σx² − (Σx)²), so in the ratio
     * built by getResExpr the factors of n cancel.
     */
    private static final String COVARIANCE = "(({0}.count*{0}.sumOfProducts - {0}.sum1*{0}.sum2))";
    private static final String STDEV1 = "sqrt(({0}.count*{0}.sumOfSquares1 - {0}.sum1*{0}.sum1))";
    private static final String STDEV2 = "sqrt(({0}.count*{0}.sumOfSquares2 - {0}.sum2*{0}.sum2))";
    private static final String STDEV1_LE_ZERO = "if " + STDEV1 + " == 0 then 1.0 else if " + STDEV1 + " < 0 then null";
    private static final String STDEV2_LE_ZERO = "if " + STDEV2 + " == 0 then 1.0 else if " + STDEV2 + " < 0 then null";
    /**
     * A count of 0 yields null, and a count of 1 or -1 yields 1.0.
     */
    private static final String IF_0_THEN_NULL_ELSE_1 = "if {0}.count == 0 then null else if {0}.count == 1 then 1.0 else if {0}.count == -1 then 1.0";

    @Override
    protected String getResultExprImpl() {
        // Any null state field gives a null result. Otherwise the count and stdev special cases
        // are tested before the ratio is computed, so a zero denominator yields 1.0 rather than a
        // division.
        return MessageFormat.format("if isnull({0}.count) or isnull({0}.sum1) or isnull({0}.sum2) or isnull({0}.sumOfSquares1) or isnull({0}.sumOfSquares2) or isnull({0}.sumOfProducts) then null else " +
                specialCase() + " else " + getResExpr(), "_state");
    }

    @Override
    protected String getResExpr() {
        return COVARIANCE + "/(" + STDEV1 + "*" + STDEV2 + ")";
    }

    @Override
    protected String specialCase() {
        return IF_0_THEN_NULL_ELSE_1 + " else " + STDEV1_LE_ZERO + " else " + STDEV2_LE_ZERO;
    }
}
