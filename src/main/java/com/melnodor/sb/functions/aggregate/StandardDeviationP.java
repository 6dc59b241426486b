/*
 * Population standard deviation aggregate over VarianceBase's count/mean/sum-of-squares tuple. It
 * divides m2 by the full count before taking the square root.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

public class StandardDeviationP extends VarianceBase {

    public static final String NAME = "stdevp";
    private static String RESULT_STR = "sqrt(" + VarianceP.EXPR_STRING + ")"; 

    public StandardDeviationP(Location loc, AggregateExpr field) {
        super(NAME, loc, field, "sqrt(" + VarianceP.EXPR + ")");
    }

    @Override
    protected void setSpecialValue(IStmtContainer container, CVarDecl var) {
        // Unlike the sample form, the special value here is 0.0 rather than null.
        var.assignFrom(container, CValue.literal(0.0));
    }

    @Override
    protected String getResultExprImpl() {
        // Only count 0 needs a guard, because m2/count is defined for count 1; a single value has
        // m2 0, so the result is sqrt(0/1) = 0.
        return MessageFormat.format(
                "if {0}.count == 0 " + " then null" + " else " + RESULT_STR, "_state");
    }
}
