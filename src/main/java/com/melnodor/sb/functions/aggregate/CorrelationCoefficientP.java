/*
 * Names the correlation_coefficientp aggregate; it uses CorrelationCoefficientBase's formula
 * unchanged and differs from CorrelationCoefficient only in its name.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class CorrelationCoefficientP extends CorrelationCoefficientBase {
	public static final String NAME = "correlation_coefficientp";
	
    public CorrelationCoefficientP(Location loc, AggregateExpr arg1, AggregateExpr arg2){
        super(NAME, loc, arg1, arg2);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
    throws ExprException {
        // The copy is rebuilt from exactly two children, kept in their original order.
        assert children.size() == 2 : children;
        return new CorrelationCoefficientP(getLocation(), children.get(0), children.get(1));
    }
}
