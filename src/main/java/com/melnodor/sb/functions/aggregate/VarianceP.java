/*
 * Population variance aggregate over VarianceBase's running tuple. It divides m2 by count instead
 * of count - 1.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

public class VarianceP extends VarianceBase {

    public static final String NAME = "variancep";

    /**
     * StandardDeviationP wraps this field-relative form in sqrt(...).
     */
    static final String EXPR = "m2/count";
    static final String EXPR_STRING = "{0}.m2 / {0}.count";

    public VarianceP(Location loc, AggregateExpr field) {
        super(NAME, loc, field, EXPR);
    }

    @Override
    protected void setSpecialValue(IStmtContainer container, CVarDecl var) {
        var.assignFrom(container, CValue.literal(0.0));
    }

    @Override
    protected String getResultExprImpl() {
        // Only count 0 needs a guard; e.g. values 2 and 4 give m2 2 and count 2, so the variance
        // is 1.
        return MessageFormat.format(
                "if {0}.count == 0 " + " then null" + " else " + EXPR_STRING, "_state");
    }
}
