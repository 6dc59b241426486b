/*
 * Converts its single argument to a boolean: null stays null, a value equal to 0 becomes false and
 * anything else becomes true. During evaluation, an argument that is a compile-time constant of a
 * supported literal type is folded through the type's dynamic coercion. Any other argument falls
 * back to the superclass evaluation. The generated form nests two ternaries, one on the argument's
 * null flag and one on its comparison with 0.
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
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class Bool extends CFunction {

    public static final String NAME = "bool";

    public Bool(Location loc, AggregateExpr gen) {
        super(loc, CType.BOOL, gen);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException,
            EvalException {
        AggregateExpr child = getOnlyChild();
        // A null constant gives null at once; a constant whose data type is outside
        // SUPPORTED_LITERALS skips folding and takes the generic path.
        if (child.isStaticallyEvaluatable()) {
            Object childStaticVal;
            if ((childStaticVal = child.getStaticValue()) == null) {
                return null;
            }
            if (CValue.SUPPORTED_LITERALS.contains(child.getType().getDataType())) {
                return getType().coerceDynamically(childStaticVal, child.getType(), getLocation());
            }
        }
        return super.calculateCurrentValue(env);
    }

    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        final CValue s = getOnlyChild().calculate(block);
        return new AbstractCValues.CFunctionValue(this, getLocation(), getType()) {

            @Override
            public Expr componentRef(int i) {
                // Compares the argument's external form with literal 0, so 5 yields TRUE_EXPR and
                // 0 yields FALSE_EXPR.
                return Op.TERNARY(s.nullExpr(),
                                  CBoolType.NULL_EXPR,
                                  Op.TERNARY(Op.EQ(s.toExternalExpression(block),
                                                   CG.literal(0)),
                                             CBoolType.FALSE_EXPR,
                                             CBoolType.TRUE_EXPR));
            }
        };
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used for the copy.
        return new Bool(this.getLocation(), children.get(0));
    }

}
