package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * length(list)
 *
 * Return the length of the given list/string. If the list is null (or the
 * string is null), the returned length is null.
 */
public class Length extends CAnyListOp {

	public static final String NAME = "length";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

	@Override
	public CExpr instantiate(Location loc, ExprContext cc, AggregateExpr[] args) throws ExprException {
		return new COp.CopBasedCExpr(loc, cc, CType.INT, args) {
			@Override
            protected CValue calculateImpl(GenerationContext block) {
                // get the list value and use it for both components of the result
                CValue list = getOnlyChild().calculate(block);
                // The list is calculated once above, and both components of this value are built
                // from it on demand.
                return new AbstractCValues.CFunctionValue(this, loc, CType.INT) {
                    @Override
                    public Expr componentRef(int index) {
                        // component 1 is the null indicator
                        if (index == 1) {
                            // Component 1 is the null indicator; every other index yields the
                            // length itself.
                            return list.nullExpr();

                        } else {
                            CListType lt = (CListType) list.getType();
                            // For a null list the length component reads 0 rather than asking for
                            // the list's length. Callers still see null through component 1.
                            return Op.TERNARY(list.nullExpr(), CG.literal(0), lt.getLength(list));
                        }
                    }
                };
            }

            @Override
            public boolean isPurelyFunctional() { return true; }
		};
	}
}
