/*
 * Implements the increment and decrement operators, each applied to one argument and generating a
 * pre-increment or pre-decrement statement on it. Each of the two shared COp constants creates a
 * GetAndCrement whose work step delegates to that constant's doWork, so the node and its operator
 * stay linked for copying. During code generation the child is evaluated first. Only a non-final
 * variable or a field reference receives the statement; any other expression produces a warning
 * message instead.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class GetAndCrement extends CExpr {
    public static final String INCR_NAME = "increment";
    public static final String DECR_NAME = "decrement";

    public static final COp INCR = new GetAndCrementOp(INCR_NAME) {
        @Override
        protected Expr doWork(final Expr lexpr) {
            return Op.PREINCR(lexpr);
        }
    };
    public static final COp DECR = new GetAndCrementOp(DECR_NAME) {
        @Override
        protected Expr doWork(final Expr lexpr) {
            return Op.PREDECR(lexpr);
        }
    };

    private static abstract class GetAndCrementOp extends COp {
        private final String name;

        private GetAndCrementOp(final String name) {
            this.name = name;
        }
        @Override
        protected String getFunctionName() { return name; }
        protected abstract Expr doWork(Expr lexpr);

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt,
                                         final AggregateExpr[] args) throws ExprException {
            // Only the first argument is used; score rejects only an empty argument list, so extra
            // arguments are not examined here.
            return instantiate(loc, args[0]);
        }

        protected AggregateExpr instantiate(final Location loc, final AggregateExpr arg) {
            return new GetAndCrement(loc, arg, this) {
                @Override
                protected Expr work(final Expr lexpr) { return doWork(lexpr); }
            };
        }

        /**
         * Scores 0 for every argument list that has a first argument, so this op never rules
         * itself out by argument type.
         */
        @Override
        public long score(final TypedExpr[] args, final boolean canCoerceAll) {
            // An empty list gets Long.MAX_VALUE, the value the other ops return when they do not
            // apply, because instantiate reads args[0].
            return args.length == 0 ? Long.MAX_VALUE : 0;
        }
    }

    private final String rep;
    private final GetAndCrementOp op;

    protected abstract Expr work(Expr lexpr);

    public GetAndCrement(final Location loc, final AggregateExpr expr, final GetAndCrementOp op) {
        super(loc, expr.getType(), expr);
        // The string form is built once here from the operator and the child's string form.
        this.rep = op + "(" + expr.getStringRep() + ")";
        this.op = op;
    }

    @Override
    protected CValue calculateImpl(final GenerationContext genCtxt) {
        final CValue ret = getOnlyChild().calculate(genCtxt);
        final Expr val = ret.toExternalExpression(genCtxt);
        // Only a non-final variable declaration or a field reference can be assigned to, so only
        // those get the statement; a final variable or any other expression gets a warning
        // statement instead.
        if ((val instanceof VarDecl && !((VarDecl)val).isFinal()) || val instanceof FieldRef) {
            genCtxt.add(work(val));
        } else {
            genCtxt.add(CG.msgWarn("The expr \"" + getOnlyChild() + "\" cannot be " +
                                   op.getFunctionName() + "ed: "));
        }
        // Returns the child's own CValue; no separate result variable is declared.
        return ret;
    }

    @Override
    protected String getStringRepImpl() { return rep; }

    @Override
    public AggregateExpr copyWithDifferentChildren(
            final List<AggregateExpr> children) throws ExprException {
        // Rebuilding through the same op keeps the increment or decrement choice; only the first
        // child is used.
        return op.instantiate(getLocation(), children.get(0));
    }

    /**
     * Evaluation adds a statement that modifies its argument, so this node is never reported as
     * purely functional.
     */
    @Override
    public final boolean isPurelyFunctional() { return false; }
}
