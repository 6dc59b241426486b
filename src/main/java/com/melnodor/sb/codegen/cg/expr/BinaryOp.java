/*
 * Represents two-operand operators and picks the concrete subclass for an operator string.
 * Comparison and logical operators get the fixed result type boolean, and every other operator
 * starts with no type. commonType works out a shared operand type for callers. Refactoring passes
 * left then right, and code generation emits a Janino binary operation with the operator string
 * unchanged.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Represents a binary operation between two {@link Expr}s.
 */
public abstract class BinaryOp extends Op {

    private static final Set<String> BOOLEAN_OPS = new HashSet<>(8);
    static {
        Collections.addAll(BOOLEAN_OPS, "&&", "||",
                                        "==", "!=",
                                        "<",  ">",
                                        "<=", ">=");
    }

    protected final Expr left, right;
    private final String op;

    BinaryOp(final String op, final Expr left, final Expr right) {
        // For example "<" yields Type.BOOLEAN, while "+" yields null and leaves the type unknown
        // at this level.
        super(BOOLEAN_OPS.contains(op) ? Type.BOOLEAN : null);
        this.op = op;
        this.left = left;
        this.right = right;
        assert left != null;
        assert right != null;
    }

    public static BinaryOp getInstance(final String op, final Expr left,
            final Expr right) {
        // "<=>" is matched here though it is not in BOOLEAN_OPS, and any string not listed falls
        // through to BinArithOp.
        if (op.equals("==")) {
            return new Equal(left, right);
        } else if (op.equals("<=>")) {
            return new EqualNotNull(left, right);
        } else if (op.equals("!=")) {
            return new NotEqual(left, right);
        } else if (op.equals(">=")) {
            return new GTE(left, right);
        } else if (op.equals("<=")) {
            return new LTE(left, right);
        } else if (op.equals("<")) {
            return new LT(left, right);
        } else if (op.equals(">")) {
            return new GT(left, right);
        } else if (op.equals("||")) {
            return new Or(left, right);
        } else if (op.equals("&&")) {
            return new And(left, right);
        } else {
            return new BinArithOp(op, left, right);
        }
    }

    static Type commonType(final Expr left, final Expr right) {
        // A null literal on either side forces Object, and this check comes before getType, so a
        // null literal's own type is never consulted.
        if (left instanceof Null || right instanceof Null) {
            return Type.OBJECT;
        }
        final Type lt = left.getType();
        final Type rt = right.getType();
        if (lt == rt) {
            return lt;
        } else if (lt == null) {
            return rt;
        } else if (rt == null) {
            return lt;
        } else if (Type.isNumeric(lt)) {
            if (Type.isNumeric(rt)) {
                return Type.binaryNumericPromotion(lt, rt);
            } else {
                throw new Error(
                        "no common Type for " + left + ", " + right);
            }
        } else {
            return Type.OBJECT;
        }
    }

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type,
            final Expr instance, final boolean isStatic) {

        if (!this.left.isRefactored()) {
            this.left.doRefactorStatement(context, type, instance, isStatic);
        }
        if (!this.right.isRefactored()) {
            this.right.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    @Override
    public String toString() {
        // Prefix form, e.g. a + b prints as (+ a b) using each operand's toString.
        return "(" + this.op + " " + this.left + " " + this.right + ")";
    }

    @Override
    public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
        return new Java.BinaryOperation(this.getLocation(),
                this.left.createRValue(opCtxt), this.op,
                this.right.createRValue(opCtxt));
    }
}
