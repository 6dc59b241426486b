/*
 * Expression node that yields the length of its single blob argument as an int. Its generated
 * value takes the argument's null flag as component 1, and for any other component gives 0 for a
 * null blob or the blob's length otherwise. The node is marked pure and cacheable, and a copy is
 * rebuilt around the first new child.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CBlobType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public class BlobSize extends CFunction {

    public static final String NAME = "length";

    public BlobSize(Location loc, AggregateExpr blob) {
        super(loc, CType.INT, blob);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        final CValue array = getOnlyChild().calculate(block);
        return new AbstractCValues.CFunctionValue(this, getLocation(), getType()) {
            @Override
            public Expr componentRef(int i) {
                // Component 1 carries the null indicator, so a null blob gives a null length
                // rather than 0.
                if (i == 1) {
                    return array.nullExpr();
                }
                // The 0 branch keeps the length read off a null blob.
                return Op.TERNARY(array.nullExpr(),
                                  CG.literal(0),
                                  CBlobType.getLength(array));
            }
        };
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
    
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used; any further entries in the list are ignored.
        return new BlobSize(this.getLocation(), children.get(0));
    }

}
