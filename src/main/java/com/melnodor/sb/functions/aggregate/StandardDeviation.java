/*
 * Sample standard deviation aggregate. It reuses the running count/mean/sum-of-squares tuple that
 * VarianceBase maintains and supplies only how that tuple becomes a result: the square root of the
 * sample variance.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

public class StandardDeviation extends VarianceBase {

    public static final String NAME = "stdev";
    /**
     * Variance.EXPR_STRING still holds {0} placeholders, which the MessageFormat call in
     * getResultExprImpl fills with "_state".
     */
    private static String RESULT_STR = "sqrt(" + Variance.EXPR_STRING + ")"; 

    public StandardDeviation(Location loc, AggregateExpr field) {
        super(NAME, loc, field, "sqrt(" + Variance.EXPR + ")");
    }
    
    @Override
    protected void setSpecialValue(IStmtContainer container, CVarDecl var) {
        var.setNull(container);
    }
    
    @Override
    protected String getResultExprImpl() {
        // Count 0 yields null and count 1 yields 0.0, so m2/(count - 1) is never reached with a
        // zero divisor; e.g. count 2 and m2 2 give sqrt(2).
        return MessageFormat.format(
                "if {0}.count == 0 " + " then null" + " else if {0}.count == 1 then 0.0"
                        + " else " + RESULT_STR, "_state");
    }
}
