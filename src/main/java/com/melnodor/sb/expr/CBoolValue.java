/*
 * Wraps a boolean code expression as a BOOL value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class CBoolValue extends AbstractCValues.CExpressionValue {

    public CBoolValue(Location loc, Expr expr) {
        super(loc, CType.BOOL, expr);
    }

    /**
     * Every index yields the same component: the expression mapped through a ternary onto the
     * boolean type's TRUE_EXPR and FALSE_EXPR.
     */
    @Override
    public Expr componentRef(int i) {
        return new Op.Ternary(getExpr(), CBoolType.TRUE_EXPR, CBoolType.FALSE_EXPR);
    }
}
