/*
 * Implements int_notnull, long_notnull and double_notnull. These convert one child like the plain
 * numeric conversions do, but they substitute the target type's zero when the child is null.
 * calculateImpl declares a result variable, branches on the child's null test, and assigns either
 * the zero or the coerced child, so the variable is assigned on both paths.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class NumNotNull extends InstanceNamedCFunction {

    public static class DoubleNotNull extends NumNotNull {

        public static final String NAME = "double_notnull";

        public DoubleNotNull(Location loc, AggregateExpr gen) {
            super(NAME, loc, CType.DOUBLE, gen);
        }

    }

    public static class IntNotNull extends NumNotNull {

        public static final String NAME = "int_notnull";

        public IntNotNull(Location loc, AggregateExpr gen) {
            super(NAME, loc, CType.INT, gen);
        }

    }

    public static class LongNotNull extends NumNotNull {

        public static final String NAME = "long_notnull";

        public LongNotNull(Location loc, AggregateExpr gen) {
            super(NAME, loc, CType.LONG, gen);
        }

    }

    protected NumNotNull(String functionName, Location loc, CType type, AggregateExpr gen) {
        super(functionName, loc, type, gen);
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        CValue child = getOnlyChild().calculate(block);

        CVarDecl res = new CVarDecl(getType(), block);

        block = block.startIf(child.nullExpr());
        // A null child yields the target type's zero, so int_notnull of a null gives the int zero
        // rather than null.
        res.assignFrom(block, getType().zero());

        block = block.addElse();
        // The child is calculated again inside the else block so that its coercion code is emitted
        // within that branch. The earlier calculation only feeds the null test.
        res.assignFrom(block, getType().coerceFrom(getOnlyChild().calculate(block)));

        block = block.endIf();

        return res;
    }

    @Override
    public NumNotNull copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // As with Num, the copy is built as the base class with the first replacement child,
        // keeping the name, location and type.
        return new NumNotNull(getFunctionName(), getLocation(), getType(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

}
