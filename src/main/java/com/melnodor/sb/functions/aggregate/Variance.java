/*
 * Sample variance aggregate over VarianceBase's running tuple. It defines the field-relative
 * formula used for the stored expression and the _state-prefixed pattern used in the result
 * expression.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

public class Variance extends VarianceBase {

    public static final String NAME = "variance";
    /**
     * This form is relative to the state's fields. StandardDeviation wraps it in sqrt(...).
     */
    static final String EXPR = "m2/(count - 1)";
    /**
     * {0} is replaced by the state variable's name.
     */
    static final String EXPR_STRING = "{0}.m2 / ({0}.count - 1)";

    public Variance(Location loc, AggregateExpr field) {
        super(NAME, loc, field, EXPR);
    }

    @Override
    protected void setSpecialValue(IStmtContainer container, CVarDecl var) {
        var.setNull(container);
    }

    @Override
    protected String getResultExprImpl() {
        // Count 1 is special-cased to 0.0 because count - 1 would be zero; e.g. values 2 and 4
        // give count 2, m2 2, variance 2.
        return MessageFormat.format(
                "if {0}.count == 0 " + " then null" + " else if {0}.count == 1 then 0.0" + " else "
                        + EXPR_STRING, "_state");
    }

}
