/*
 * Implements the variadic min and max functions. calculateScoreAndType finds a common supertype of
 * all arguments and adds up the cost of coercing each one to it; score reports that total for
 * overload matching, and instantiate builds an expression of that common type. The generated code
 * walks the arguments from left to right and keeps a running result, which a later argument
 * replaces when it compares lower (Min) or higher (Max).
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

/**
 * Common superclass for the min and max operators.
 */
@NeedsSubTupleTransform(false)
abstract class CMinMaxOp extends COp {

    /**
     * Provides the score that this COp will use when attempting to match against the arguments,
     * together with the common supertype of the arguments.
     * @param args List of argument expressions.
     * @return Returns the score and the common type; Long.MAX_VALUE and null if there are fewer
     * than 2 arguments or no common type.
     */
    private Pair<Long, CType> calculateScoreAndType(TypedExpr[] args){
        assert args != null;
        if (args.length < 2)
            return Pair.create(Long.MAX_VALUE, null);
        // The fold starts from the first argument's type, so the first iteration compares that
        // type with itself; each later type widens res through findSuperType.
        CType res = args[0].getType();
        for (TypedExpr expr : args) {
            res = Coercer.findSuperType(res, expr.getType());
        }
        
        if (res == null) {
            return Pair.create(Long.MAX_VALUE, null);
        }
        
        // The score is the sum of each argument's coercion rating to the common type, so three
        // arguments add three ratings; Long.MAX_VALUE marks a non-match.
        long score = 0;
        for (TypedExpr expr : args) {
            score += Coercer.rateCoercion(expr.getType(), res);
        }

        return Pair.create(score, res);    
    }
    
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        return calculateScoreAndType(args).first;
    }

    @Override
    public AggregateExpr instantiate(Location loc, final ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new CopBasedCExpr(loc, ctxt, calculateScoreAndType(args).second, args) {
            protected CValue calculateImpl(GenerationContext block) {
                CVarDecl ret = new CVarDecl(getLocation(), getType());
                ret.add(block);
                CValue first = getChild(0).calculate(block);
                ret.assignFrom(block, first);
                // Nulls are skipped: a null running result is replaced by the next value
                // unconditionally, and a non-null one is replaced only by a non-null value that
                // wins the strict comparison. Tracing min(null, 3, 1), ret goes from null to 3,
                // then to 1, because 1 compared to 3 is below zero. Ties keep the earlier
                // argument.
                for (int i = 1; i < getChildCount(); i++) {
                    CValue next = getChild(i).calculate(block);
                    // Each later argument is coerced to the common type before it is compared and
                    // assigned.
                    next = getType().coerceFrom(next);
                    
                    If check = new If();
                    block.add(check);
                    Block nullRes = check.addCondition(ret.nullExpr());
                    ret.assignFrom(nullRes, next);
                    
                    GenerationContext elseBlock = block.push(check.getElseBlock());
                    
                    Expr comparison = next.compareToExpr(ret, elseBlock);
                    If ifstmt = new If();
                    elseBlock.add(ifstmt);
                    IStmtContainer yesBlock = ifstmt.addCondition(Op.AND(Op.NOT(next.nullExpr()), CMinMaxOp.this.makeCompareOp(comparison)));
                    ret.assignFrom(yesBlock, next);
                }
                return ret;
            }
            
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }
    
    protected abstract Expr makeCompareOp(Expr comparison);

    /**
     * An Operator that takes at least 2 args by the name of "min".
     */
    static class Min extends CMinMaxOp {
        @Override
        protected String getFunctionName() {
            return "min";
        }
        
        protected Expr makeCompareOp(Expr comparison) {
            return Op.LT_0(comparison);
        }
    }
    
    static class Max extends CMinMaxOp {
        @Override
        protected String getFunctionName() {
            return "max";
        }

        @Override
        protected Expr makeCompareOp(Expr comparison) {
            return Op.GT_0(comparison);
        }
    }
}
