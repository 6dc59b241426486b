/*
 * Builds the operator nodes of the cg expression tree and turns them into Janino expressions. The
 * factories fold constant booleans by checking identity against CG.BOOL_TRUE and CG.BOOL_FALSE.
 * They hand comparisons and negation to the operand's own methods, so the operand's class can
 * choose the node. Each nested class stores its operands, passes refactoring down through
 * refactor, and builds a Janino rvalue or lvalue in createRValue or createLValue.
 * BinaryOpCalculator evaluates the same binary operators on boxed constants with the Java
 * promotion rules.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Base of the operator expressions, and the factory of them. The upper-case static methods build
 * an operation and fold the trivial cases (a constant condition, a double negation); the nested
 * classes are the operation nodes themselves.
 */
public abstract class Op extends Expr {

    Op(final Type type) {
        super(type);
    }

    /*
     * ************************************************************************
     * FACTORIES
     */

    /**
     * Left-associative sum of all the operands: ADD(a, b, c) is (a + b) + c. With strings in it,
     * this is a concatenation.
     */
    public static Expr ADD(final Expr... exprs) {
        // A single operand comes back unchanged, with no node around it. No operands at all throws
        // IllegalArgumentException.
        return fold("+", exprs);
    }

    /**
     * Same as {@link #ADD(Expr...)}.
     */
    public static Expr SUM(final Expr... exprs) {
        return fold("+", exprs);
    }

    public static Expr SUBSTRACT(final Expr left, final Expr right) {
        return new BinArithOp("-", left, right);
    }

    public static Expr MULTIPLY(final Expr left, final Expr right) {
        return new BinArithOp("*", left, right);
    }

    public static Expr DIVIDE(final Expr left, final Expr right) {
        return new BinArithOp("/", left, right);
    }

    public static Expr MOD(final Expr left, final Expr right) {
        return new BinArithOp("%", left, right);
    }

    public static Expr BIT_AND(final Expr left, final Expr right) {
        return new BinArithOp("&", left, right);
    }

    public static Expr BIT_OR(final Expr left, final Expr right) {
        return new BinArithOp("|", left, right);
    }

    public static Expr BIT_XOR(final Expr left, final Expr right) {
        return new BinArithOp("^", left, right);
    }

    public static Expr UNSIGNED_RSHIFT(final Expr left, final Expr right) {
        return new BinArithOp(">>>", left, right);
    }

    /**
     * Math.max(left, right).
     */
    public static Expr MATHMAX(final Expr left, final Expr right) {
        return new StaticMethodCall(Math.class, "max", left, right);
    }

    /**
     * A constant false left side gives false and a constant true side is dropped; the right side
     * is kept otherwise, since it may have side effects.
     */
    public static Expr AND(final Expr left, final Expr right) {
        // The checks compare identity, so only the shared CG constants fold. A constant false
        // right side is not folded, because replacing the whole with false would skip evaluating
        // left.
        if (left == CG.BOOL_FALSE) {
            return CG.BOOL_FALSE;
        } else if (left == CG.BOOL_TRUE) {
            return right;
        } else if (right == CG.BOOL_TRUE) {
            return left;
        }
        return new And(left, right);
    }

    /**
     * A constant true left side gives true and a constant false side is dropped.
     */
    public static Expr OR(final Expr left, final Expr right) {
        // Likewise, a constant true right side still builds an Or node, so that left is still
        // evaluated.
        if (left == CG.BOOL_TRUE) {
            return CG.BOOL_TRUE;
        } else if (left == CG.BOOL_FALSE) {
            return right;
        } else if (right == CG.BOOL_FALSE) {
            return left;
        }
        return new Or(left, right);
    }

    /**
     * The negation of expr: !true is false, !!x is x, !(a == b) is a != b, anything else !expr.
     */
    public static Expr NOT(final Expr expr) {
        // The folding lives in each node's negate override: Literal flips booleans, Not unwraps,
        // and Equal and NotEqual swap into each other. Other nodes use the default of Expr.
        return expr.negate();
    }

    public static Expr EQ(final Expr left, final Expr right) {
        // The left operand builds the comparison node, so its class decides what == becomes. LT,
        // LTE, GT and GTE work the same way.
        return left.isEqualTo(right);
    }

    public static Expr EQ_0(final Expr expr) {
        return EQ(expr, CG.literal(0));
    }

    public static Expr LT(final Expr left, final Expr right) {
        return left.lessThan(right);
    }

    public static Expr LT_0(final Expr expr) {
        return LT(expr, CG.literal(0));
    }

    public static Expr LTE(final Expr left, final Expr right) {
        return left.lessThanOrEqual(right);
    }

    public static Expr GT(final Expr left, final Expr right) {
        return left.greaterThan(right);
    }

    public static Expr GT_0(final Expr expr) {
        return GT(expr, CG.literal(0));
    }

    public static Expr GTE(final Expr left, final Expr right) {
        return left.greaterThanOrEqual(right);
    }

    /**
     * ++expr
     */
    public static Expr PREINCR(final Expr expr) {
        return expr.preIncr();
    }

    /**
     * --expr
     */
    public static Expr PREDECR(final Expr expr) {
        return expr.preDecr();
    }

    /**
     * condition ? ifTrue : ifFalse; a constant condition gives the chosen branch alone.
     */
    public static Expr TERNARY(final Expr condition, final Expr ifTrue, final Expr ifFalse) {
        // Only the shared boolean constants fold here. Any other condition builds a Ternary whose
        // type comes from its branches.
        if (condition == CG.BOOL_TRUE) {
            return ifTrue;
        } else if (condition == CG.BOOL_FALSE) {
            return ifFalse;
        }
        return new Ternary(condition, ifTrue, ifFalse);
    }

    private static Expr fold(final String op, final Expr... exprs) {
        if (exprs.length == 0) {
            throw new IllegalArgumentException("no operands for " + op);
        }
        // Builds the tree from left to right. For ADD(a, b, c) the loop first makes BinArithOp(+,
        // a, b), then BinArithOp(+, that, c). With operands 1, 2 and "x", the inner node is typed
        // int and the outer one String, giving "3x" as in Java.
        Expr res = exprs[0];
        for (int i = 1; i < exprs.length; i++) {
            res = new BinArithOp(op, res, exprs[i]);
        }
        return res;
    }

    static void refactor(final Expr expr, final RefactorContext context, final Type type,
            final Expr instance, final boolean isStatic) {
        // Does nothing for an expression whose isRefactored is already true. Every node below
        // passes each of its operands through here.
        if (!expr.isRefactored()) {
            expr.doRefactorStatement(context, type, instance, isStatic);
        }
    }

    /**
     * Carries out a Java binary operator on boxed values at run time, with the Java rules: the
     * operands are promoted to the common numeric type of their (cg) types, int and long
     * arithmetic wraps around, and a "+" with a String operand concatenates.
     */
    public static final class BinaryOpCalculator {
        private BinaryOpCalculator() {
        }

        public static Object calculate(final String op, final Object left, final Type leftType,
                final Object right, final Type rightType) {
            // Concatenation is checked before any cast: "a" + 1 gives "a1", 1 + "a" gives "1a",
            // and a null side prints as "null".
            if ("+".equals(op) && (left instanceof String || right instanceof String)) {
                return String.valueOf(left) + right;
            }
            // Every other operand must be a Number. A non-null value of another class, such as a
            // Boolean, fails here with ClassCastException.
            final Number l = (Number) left;
            final Number r = (Number) right;
            // Shifts take their type from the left operand only, so the type of the count never
            // widens the computation.
            final Type type = op.startsWith("<<") || op.startsWith(">>")
                    ? Type.unaryNumericPromotion(leftType)
                    : Type.binaryNumericPromotion(leftType, rightType);
            // Float and double have no bitwise or shift case, so those operators fall through to
            // the exception at the end.
            if (type.equals(Type.FLOAT)) {
                final float a = l.floatValue(), b = r.floatValue();
                switch (op) {
                case "+": return a + b;
                case "-": return a - b;
                case "*": return a * b;
                // Floating division by zero gives infinity or NaN instead of throwing.
                case "/": return a / b;
                case "%": return a % b;
                default: break;
                }
            } else if (type.equals(Type.DOUBLE)) {
                final double a = l.doubleValue(), b = r.doubleValue();
                switch (op) {
                case "+": return a + b;
                case "-": return a - b;
                case "*": return a * b;
                case "/": return a / b;
                case "%": return a % b;
                default: break;
                }
            } else if (type.equals(Type.LONG)) {
                // Both values are converted to the promoted type before the operation, so
                // arithmetic wraps: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
                final long a = l.longValue(), b = r.longValue();
                switch (op) {
                case "+": return a + b;
                case "-": return a - b;
                case "*": return a * b;
                // Integer division or remainder by zero throws ArithmeticException here, and
                // likewise in the int branch below.
                case "/": return a / b;
                case "%": return a % b;
                case "&": return a & b;
                case "|": return a | b;
                case "^": return a ^ b;
                case "<<": return a << b;
                case ">>": return a >> b;
                // A long shift uses only the low six bits of the count, so 1L << 65 gives 2.
                case ">>>": return a >>> b;
                default: break;
                }
            } else {
                // Every promoted type other than float, double and long is computed as int.
                // Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
                final int a = l.intValue(), b = r.intValue();
                switch (op) {
                case "+": return a + b;
                case "-": return a - b;
                case "*": return a * b;
                case "/": return a / b;
                case "%": return a % b;
                case "&": return a & b;
                case "|": return a | b;
                case "^": return a ^ b;
                // An int shift uses only the low five bits of the count, so 1 << 33 gives 2.
                case "<<": return a << b;
                case ">>": return a >> b;
                case ">>>": return a >>> b;
                default: break;
                }
            }
            // Reached for an operator that has no case in the chosen branch, such as & on doubles,
            // or && on any type.
            throw new IllegalArgumentException("operator " + op + " is not defined for " + leftType
                    + " and " + rightType);
        }
    }

    /*
     * ************************************************************************
     * BINARY OPERATIONS
     */

    /**
     * An arithmetic, bitwise or shift operation, or any other Java binary operator given by its
     * text. A "+" with a String side is a String; a shift has the promoted type of its left
     * side; two numbers have their promoted type (int at least), the rest the common type.
     */
    public static class BinArithOp extends BinaryOp {
        private final String op;

        public BinArithOp(final String op, final Expr left, final Expr right) {
            super(op, left, right);
            this.op = op;
        }

        @Override
        public Type getType() {
            // Either side's type may be null. The String and shift checks cope with that, and
            // numeric promotion is only tried when both types are known.
            final Type lt = this.left.getType();
            final Type rt = this.right.getType();
            if ("+".equals(this.op) && (Type.STRING.equals(lt) || Type.STRING.equals(rt))) {
                return Type.STRING;
            }
            // startsWith matches <<, >> and >>> alike, and the right side's type is ignored.
            if (this.op.startsWith("<<") || this.op.startsWith(">>")) {
                return lt == null ? null : Type.unaryNumericPromotion(lt);
            }
            // as in Java, byte ^ byte is an int
            if (lt != null && rt != null && Type.isNumeric(lt) && Type.isNumeric(rt)) {
                return Type.binaryNumericPromotion(lt, rt);
            }
            // Non-numeric pairs, and pairs with an unknown side, fall back to commonType.
            return commonType(this.left, this.right);
        }
    }

    /**
     * left << right
     */
    public static class LShift extends BinArithOp {
        public LShift(final Expr left, final Expr right) {
            super("<<", left, right);
        }
    }

    public static class And extends BinaryOp {
        public And(final Expr left, final Expr right) {
            super("&&", left, right);
        }
    }

    public static class Or extends BinaryOp {
        public Or(final Expr left, final Expr right) {
            super("||", left, right);
        }
    }

    public static class Equal extends BinaryOp {
        public Equal(final Expr left, final Expr right) {
            super("==", left, right);
        }

        @Override
        protected Expr negate() {
            // Negation swaps to the opposite node over the same operands, so !(a == b) becomes a
            // != b without a Not wrapper.
            return new NotEqual(this.left, this.right);
        }
    }

    /**
     * The equality of the null-safe comparison "<=>": in Java both sides are values here (a
     * compare result, a flag), so it is a plain ==.
     */
    public static class EqualNotNull extends Equal {
        public EqualNotNull(final Expr left, final Expr right) {
            super(left, right);
        }
    }

    public static class NotEqual extends BinaryOp {
        public NotEqual(final Expr left, final Expr right) {
            super("!=", left, right);
        }

        @Override
        protected Expr negate() {
            // The reverse swap: negating a != node gives a new Equal node over the same operands.
            return new Equal(this.left, this.right);
        }
    }

    public static class LT extends BinaryOp {
        public LT(final Expr left, final Expr right) {
            super("<", left, right);
        }
    }

    public static class LTE extends BinaryOp {
        public LTE(final Expr left, final Expr right) {
            super("<=", left, right);
        }
    }

    public static class GT extends BinaryOp {
        public GT(final Expr left, final Expr right) {
            super(">", left, right);
        }
    }

    public static class GTE extends BinaryOp {
        public GTE(final Expr left, final Expr right) {
            super(">=", left, right);
        }
    }

    /*
     * ************************************************************************
     * UNARY OPERATIONS
     */

    public static class Not extends UnaryOp {
        public Not(final Expr expr) {
            super("!", expr);
        }

        /**
         * !!x is x.
         */
        @Override
        protected Expr negate() {
            // Negating a Not node returns its operand itself, with no new node built.
            return this.expr;
        }
    }

    public static class UMinus extends UnaryOp {
        public UMinus(final Expr expr) {
            super("-", expr);
        }
    }

    public static class UPlus extends UnaryOp {
        public UPlus(final Expr expr) {
            super("+", expr);
        }
    }

    public static class BitNot extends UnaryOp {
        public BitNot(final Expr expr) {
            super("~", expr);
        }
    }

    /**
     * ++x or --x on a variable, field or array element.
     */
    private abstract static class Crement extends UnaryOp {
        Crement(final String op, final Expr expr) {
            super(op, expr);
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            // The operand is emitted as an lvalue, since the increment writes back to it. An
            // operand that cannot build an lvalue fails here.
            return new Java.Crement(this.getLocation(), this.op, this.expr.createLValue(opCtxt));
        }
    }

    public static class PreIncr extends Crement {
        public PreIncr(final Expr expr) {
            super("++", expr);
        }
    }

    public static class PreDecr extends Crement {
        public PreDecr(final Expr expr) {
            super("--", expr);
        }
    }

    /*
     * ************************************************************************
     * OTHER OPERATIONS
     */

    /**
     * condition ? ifTrue : ifFalse. The type is that of the branches: the other branch's when one
     * is null, the promoted one for two numbers, Object when they differ otherwise.
     */
    public static class Ternary extends Op {
        private final Expr condition, ifTrue, ifFalse;

        public Ternary(final Expr condition, final Expr ifTrue, final Expr ifFalse) {
            // The type is computed once, at construction, from the branches. A Null branch and a
            // String branch give String, int and long branches give their binary promotion, and
            // two Null branches give null.
            super(branchType(ifTrue, ifFalse));
            this.condition = condition;
            this.ifTrue = ifTrue;
            this.ifFalse = ifFalse;
        }

        private static Type branchType(final Expr a, final Expr b) {
            // A Null branch is ignored for typing, so the other branch alone decides the type.
            final Type at = a instanceof Null ? null : a.getType();
            final Type bt = b instanceof Null ? null : b.getType();
            if (at == null || bt == null) {
                return at == null ? bt : at;
            } else if (at.equals(bt)) {
                return at;
            } else if (Type.isNumeric(at) && Type.isNumeric(bt)) {
                return Type.binaryNumericPromotion(at, bt);
            }
            // Any other pair of differing types gives Object.
            return Type.OBJECT;
        }

        @Override
        protected void refactorStatement(final RefactorContext context, final Type type,
                final Expr instance, final boolean isStatic) {
            // The condition goes first, then both branches, each through refactor, so operands
            // already refactored are skipped.
            refactor(this.condition, context, type, instance, isStatic);
            refactor(this.ifTrue, context, type, instance, isStatic);
            refactor(this.ifFalse, context, type, instance, isStatic);
        }

        @Override
        public String toString() {
            return "(" + this.condition + " ? " + this.ifTrue + " : " + this.ifFalse + ")";
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            // Both branches are always emitted. Java's conditional evaluation decides at run time
            // which one runs.
            return new Java.ConditionalExpression(this.getLocation(),
                    this.condition.createRValue(opCtxt), this.ifTrue.createRValue(opCtxt),
                    this.ifFalse.createRValue(opCtxt));
        }
    }

    /**
     * target = value, as an expression (its value is the assigned one) or a statement.
     */
    public static class Assign extends Op {
        private final String op;
        private final Expr target, value;

        public Assign(final Expr target, final Expr value) {
            this("=", target, value);
        }

        Assign(final String op, final Expr target, final Expr value) {
            // The assignment expression takes the target's type, even when the value's type
            // differs.
            super(target.getType());
            this.op = op;
            this.target = target;
            this.value = value;
        }

        @Override
        protected void refactorStatement(final RefactorContext context, final Type type,
                final Expr instance, final boolean isStatic) {
            refactor(this.target, context, type, instance, isStatic);
            refactor(this.value, context, type, instance, isStatic);
        }

        @Override
        public String toString() {
            return this.target + " " + this.op + " " + this.value;
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            // The target must be able to build an lvalue. The op text selects = or a compound
            // operator such as +=.
            return new Java.Assignment(this.getLocation(), this.target.createLValue(opCtxt), this.op,
                    this.value.createRValue(opCtxt));
        }
    }

    /**
     * target += value
     */
    public static class PlusAssign extends Assign {
        public PlusAssign(final Expr target, final Expr value) {
            super("+=", target, value);
        }
    }

    /**
     * expr instanceof type
     */
    public static class InstanceOf extends Op {
        private final Expr expr;
        private final Type type;

        public InstanceOf(final Expr expr, final Type type) {
            // The node is always boolean, whatever the tested expression's type.
            super(Type.BOOLEAN);
            this.expr = expr;
            this.type = type;
        }

        public InstanceOf(final Expr expr, final Class<?> clazz) {
            this(expr, Type.forClass(clazz));
        }

        @Override
        protected void refactorStatement(final RefactorContext context, final Type type,
                final Expr instance, final boolean isStatic) {
            // Only the tested expression is refactored, because the type operand is not an
            // expression.
            refactor(this.expr, context, type, instance, isStatic);
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            return new Java.Instanceof(this.getLocation(), this.expr.createRValue(opCtxt),
                    JaninoUtil.convertType(this.type, opCtxt));
        }
    }

    /**
     * array[index]; it can be read, assigned and incremented.
     */
    public static class ArrayRef extends Op implements IAssignable {
        private final Expr array, index;

        public ArrayRef(final Expr array, final Expr index) {
            // When the array's type is unknown or is not an array, the element type stays null.
            // BinArithOp and Ternary both accept an operand whose type is null.
            super(array.getType() != null && array.getType().isArray() ? array.getType().arrayBaseType()
                    : null);
            this.array = array;
            this.index = index;
        }

        @Override
        public Stmt assign(final Expr value) {
            // Assignment reuses Assign with this node as the target, and Assign later calls
            // createLValue here.
            return new Assign(this, value);
        }

        @Override
        protected void refactorStatement(final RefactorContext context, final Type type,
                final Expr instance, final boolean isStatic) {
            refactor(this.array, context, type, instance, isStatic);
            refactor(this.index, context, type, instance, isStatic);
        }

        @Override
        public String toString() {
            return this.array + "[" + this.index + "]";
        }

        @Override
        public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
            // A Janino array access is both an rvalue and an lvalue, so reading builds the same
            // node as writing.
            return this.createLValue(opCtxt);
        }

        @Override
        public Java.Lvalue createLValue(final OptimizationContext opCtxt) throws CompileException {
            return new Java.ArrayAccessExpression(this.getLocation(), this.array.createRValue(opCtxt),
                    this.index.createRValue(opCtxt));
        }
    }
}
