/*
 * Implements the two-argument nullif function. It finds a supertype that unifies both arguments,
 * then generates code that coerces each argument to that type, compares them, and yields null when
 * they are equal or the coerced first value otherwise. score gates overload resolution: any call
 * that does not have exactly two unifiable arguments is rejected with Long.MAX_VALUE, and
 * instantiate relies on that when it reads the left and right children without checking them.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Returns null when both arguments are equal, otherwise the first argument.
 */
public class NullIF extends CFunctionOp {

    public static final String NAME = "nullif";

    public NullIF() {
        super(NAME);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {
        // Find a type that unifies the two children
        final CType type = Coercer.findSuperType(args);

        return new COp.CopBasedCExpr(loc, ctxt, type, args) {

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {
                // Both sides are coerced to the unified type before calculation, so the equality
                // test compares like with like. The value returned later is this coerced left
                // value, not the raw first argument.
                CValue leftValue = Coercer.coerce(getLeftChild(), type).calculate(genCtxt);
                CValue rightValue = Coercer.coerce(getRightChild(), type).calculate(genCtxt);

                // Declared before the branch so that both arms write the same variable; its type
                // is the expression's type, which is the unified type.
                CVarDecl res = new CVarDecl(getType());
                res.addTo(genCtxt);

                Expr eq = leftValue.equalsExpr(rightValue, genCtxt);

                // Each context call returns the context for the branch it opens, so reassigning
                // genCtxt puts the null assignment in the equal branch and the copy in the else
                // branch.
                genCtxt = genCtxt.startIf(eq);
                res.setNull(genCtxt);
                genCtxt = genCtxt.addElse();
                res.assignFrom(genCtxt, leftValue);
                genCtxt.endIf();

                return res;
            }

        };

    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Long.MAX_VALUE marks this overload as unusable. canCoerceAll is not consulted.
        if (args.length != 2) {
            return Long.MAX_VALUE;
        }

        // see if we can find a type that unifies the children
        CType res = Coercer.findSuperType(args);
        // A null result means no common type exists, so equality could not be generated.
        if (res == null) {
            return Long.MAX_VALUE;
        }

        return 0;
    }

}
