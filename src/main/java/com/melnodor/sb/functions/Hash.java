/*
 * Registers the variadic hash operator. score accepts any nonempty argument list, instantiate
 * wraps the arguments in a HashExpr, and HashExpr's generated code folds each argument's hash into
 * a single int expression.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * hash(a, b, ...): an int hash of the values of any types, the hash of each combined as
 * h = h * 97 + hash(value), the way hashed keys combine their fields. Null values hash too, so
 * the result is never null.
 */
public class Hash extends CFunctionOp {

    public static final String NAME = "hash";

    public Hash() {
        super(NAME);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // An empty call scores Long.MAX_VALUE, the worst score; one or more arguments of any types
        // score 0, with no coercion needed.
        return args.length == 0 ? Long.MAX_VALUE : 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new HashExpr(loc, args);
    }

    private static class HashExpr extends InstanceNamedCFunction {
        HashExpr(Location loc, AggregateExpr[] args) {
            super(NAME, loc, CType.INT, args);
        }

        /**
         * Pure only if every argument is, because the hash depends on nothing but the argument
         * values.
         */
        @Override
        public boolean isPurelyFunctional() {
            for (AggregateExpr child : getChildren()) {
                if (!child.isPurelyFunctional()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            Expr hash = null;
            for (AggregateExpr child : getChildren()) {
                // held in a variable, so that the value is computed once
                CVarDecl value = new CVarDecl(child.getType(), CG.unique("hashArg"), block, child.calculate(block));
                // hashExpr is taken on the variable rather than on the child's expression, so the
                // combined expression refers to each argument only through its variable.
                Expr h = value.hashExpr(block);
                // The first argument's hash is used as is, and each later one gives hash * 97 + h.
                // Example: for hashes 1, 2 and 3 the result is (1 * 97 + 2) * 97 + 3 = 9606.
                hash = hash == null ? h : Op.ADD(Op.MULTIPLY(hash, CG.literal(97)), h);
            }
            return CValue.simple(CType.INT, hash);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Rebuilds the expression over the new children at the same location; the number of
            // arguments follows the list.
            return new HashExpr(getLocation(), children.toArray(new AggregateExpr[children.size()]));
        }
    }
}
