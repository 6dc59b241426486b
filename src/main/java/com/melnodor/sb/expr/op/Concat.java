/*
 * Registers the string form of + in an operator table and builds the expression nodes it produces.
 * Overload resolution calls score on the argument types, and the winning op's instantiate wraps
 * any non-string operand in a string coercion, so a ConcatExpr node always starts with two
 * strings. The node either emits generated code through calculateImpl or evaluates directly
 * through calculateCurrentValue; both give null when either side is null.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The operator + on strings: "ab" + "cd" is "abcd". With one string operand the other is
 * converted to a string first, so "n=" + 3 is "n=3"; such a call matches only when no other +
 * fits better. A null operand gives null.
 */
final class Concat {

    /** The cost of converting the other operand; greater than any direct numeric match. */
    private static final long MIXED_SCORE = 1L << 16;

    private Concat() {
    }

    /**
     * Registers the string + under key, the token of +.
     */
    static void initialize(ExprToken key, COpTable<ExprToken> table) {
        table.add(key, new CFunctionOp("+") {
            @Override
            public long score(TypedExpr[] args, boolean canCoerceAll) {
                // Any arity other than two is rejected, so a unary or variadic + never lands here.
                if (args.length != 2) {
                    return Long.MAX_VALUE;
                }
                boolean l = CType.STRING.equals(args[0].getType()), r = CType.STRING.equals(args[1].getType());
                // Two strings score 0. One string scores MIXED_SCORE, so "n=" + 3 still matches
                // but loses to any cheaper overload. With no string at all, the op cannot match.
                return l && r ? 0 : l || r ? MIXED_SCORE : Long.MAX_VALUE;
            }

            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                // Both sides pass through toStringArg, so the node's children are string-typed
                // whichever side held the non-string.
                return new ConcatExpr(loc, toStringArg(args[0]), toStringArg(args[1]));
            }
        });
    }

    private static AggregateExpr toStringArg(AggregateExpr arg) {
        // A string argument is kept as is; anything else is wrapped in the table's string
        // coercion.
        return CType.STRING.equals(arg.getType()) ? arg : COpTable.coerceToString(arg);
    }

    private static class ConcatExpr extends CBinaryExpr {
        ConcatExpr(Location loc, AggregateExpr l, AggregateExpr r) {
            super(loc, CType.STRING, l, r, 70.0);
        }

        @Override
        protected String getStringRepImpl() {
            return printChild(0) + " + " + printChild(1);
        }

        @Override
        public boolean isPurelyFunctional() {
            // Concatenation adds no side effects of its own, so purity depends only on the two
            // operands.
            return getLeftChild().isPurelyFunctional() && getRightChild().isPurelyFunctional();
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue l = getLeftChild().calculate(genCtxt);
            CValue r = getRightChild().calculate(genCtxt);
            // The result variable is declared before the branch so that both arms assign the same
            // variable.
            CVarDecl res = new CVarDecl(getLocation(), getType()).add(genCtxt);
            // The generated code tests both operands for null first. Only the else arm adds them,
            // so a null is never turned into text.
            GenerationContext ctxt = genCtxt.startIf(Op.OR(l.nullExpr(), r.nullExpr()));
            res.setNull(ctxt);
            ctxt = ctxt.addElse();
            // StrGen.toCG turns each operand value into a generated string expression before the
            // two are added.
            res.assignFrom(ctxt, CType.STRING, Op.ADD(StrGen.toCG(l), StrGen.toCG(r)));
            ctxt.endIf();
            return res;
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            Object l = getLeftChild().getCurrentValue(env);
            Object r = getRightChild().getCurrentValue(env);
            // Either null gives null. The cast makes + mean string concatenation, and r is
            // appended by its string form.
            return l == null || r == null ? null : (String) l + r;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The children are used as given, without the string coercion that instantiate
            // applies.
            return new ConcatExpr(getLocation(), children.get(0), children.get(1));
        }
    }
}
