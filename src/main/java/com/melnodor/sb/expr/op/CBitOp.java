/*
 * Implements the bitwise functions as binary expressions whose result type is the left argument's
 * type. Each subclass supplies only its function name and the Java operator text. That text drives
 * three things: code generation through CArithOp.calculate, evaluation by the two apply methods,
 * and the equality of two expressions. Not is the one-argument bitnot, built on CUnaryOp. INT2 and
 * LONG2 are the argument type lists for the int and long forms.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * The bitwise functions bitand, bitor, bitxor, lshift, rshift and unsignedrshift on two ints or
 * two longs, and bitnot on one. They compute the Java operator on the values; a null argument
 * gives null.
 */
public abstract class CBitOp extends CBinaryExpr {

    /** The argument types of the int forms. */
    public static final CType[] INT2 = { CType.INT, CType.INT };

    /** The argument types of the long forms. */
    public static final CType[] LONG2 = { CType.LONG, CType.LONG };

    private final String functionName;
    private final String javaOp;

    protected CBitOp(String functionName, String javaOp, Location loc, AggregateExpr l, AggregateExpr r) {
        // The result type is taken from the left argument, so ints give an int and longs a long.
        // ATOM_PRECEDENCE applies because the text form is a function call.
        super(loc, l.getType(), l, r, ATOM_PRECEDENCE);
        this.functionName = functionName;
        this.javaOp = javaOp;
        requireSameTypes();
    }

    @Override
    protected String getStringRepImpl() {
        return createFunctionStringRep(functionName, getChildrenArray());
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // javaOp is part of equality, so bitand(a, b) and bitor(a, b) are never equal even when
        // the superclass comparison matches. The hash code mixes in the same text.
        return o instanceof CBitOp && Util.equals(javaOp, ((CBitOp) o).javaOp) && super.exprEquals(o);
    }

    @Override
    public int exprHashCode() {
        return super.exprHashCode() ^ javaOp.hashCode();
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Both operands are generated, left before right, and combined by the shared arithmetic
        // code generation using this operator's Java text.
        CValue l = getLeftChild().calculate(genCtxt);
        CValue r = getRightChild().calculate(genCtxt);
        return CArithOp.calculate(genCtxt, javaOp, getType(), l, r);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object l = getLeftChild().getCurrentValue(env);
        Object r = getRightChild().getCurrentValue(env);
        // Both operands have already been evaluated at this point, so a null left operand still
        // evaluates the right one before giving null.
        if (l == null || r == null) {
            return null;
        }
        // The left value's class chooses the arithmetic. A Long left value takes the long path.
        // Any other value is narrowed with intValue for the int path.
        if (l instanceof Long) {
            return Long.valueOf(apply(javaOp, ((Number) l).longValue(), ((Number) r).longValue()));
        }
        return Integer.valueOf(apply(javaOp, ((Number) l).intValue(), ((Number) r).intValue()));
    }

    /**
     * The Java operator op on two longs.
     */
    static long apply(String op, long a, long b) {
        switch (op) {
        case "&": return a & b;
        case "|": return a | b;
        case "^": return a ^ b;
        // For long shifts Java uses only the low 6 bits of the distance, so lshift(1L, 65) is 2. A
        // shift of 33 gives 8589934592.
        case "<<": return a << b;
        case ">>": return a >> b;
        // The unsigned shift fills with zeros. Signed >> keeps the sign, so rshift(-8, 1) is -4.
        case ">>>": return a >>> b;
        // Each subclass here passes one of the six cases, so only another operator text reaches
        // the default.
        default: throw new IllegalArgumentException(op);
        }
    }

    /**
     * The Java operator op on two ints.
     */
    static int apply(String op, int a, int b) {
        switch (op) {
        case "&": return a & b;
        case "|": return a | b;
        case "^": return a ^ b;
        // For int shifts Java uses only the low 5 bits of the distance, so lshift(1, 33) is 2, not
        // 0.
        case "<<": return a << b;
        case ">>": return a >> b;
        // For ints, unsignedrshift(-8, 1) is 2147483644, while rshift(-8, 1) is -4.
        case ">>>": return a >>> b;
        default: throw new IllegalArgumentException(op);
        }
    }

    public static class And extends CBitOp {
        public And(Location loc, AggregateExpr l, AggregateExpr r) {
            super("bitand", "&", loc, l, r);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new And(getLocation(), c.get(0), c.get(1));
        }
    }

    public static class Or extends CBitOp {
        public Or(Location loc, AggregateExpr l, AggregateExpr r) {
            super("bitor", "|", loc, l, r);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new Or(getLocation(), c.get(0), c.get(1));
        }
    }

    public static class Xor extends CBitOp {
        public Xor(Location loc, AggregateExpr l, AggregateExpr r) {
            super("bitxor", "^", loc, l, r);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new Xor(getLocation(), c.get(0), c.get(1));
        }
    }

    public static class LShift extends CBitOp {
        public LShift(Location loc, AggregateExpr l, AggregateExpr r) {
            super("lshift", "<<", loc, l, r);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new LShift(getLocation(), c.get(0), c.get(1));
        }
    }

    public static class RShift extends CBitOp {
        public RShift(Location loc, AggregateExpr l, AggregateExpr r) {
            super("rshift", ">>", loc, l, r);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new RShift(getLocation(), c.get(0), c.get(1));
        }
    }

    public static class UnsignedRShift extends CBitOp {
        public UnsignedRShift(Location loc, AggregateExpr l, AggregateExpr r) {
            // Every subclass pairs a function name with its operator text, and copies rebuild the
            // same subclass at the same location. bitand(12, 10) is 8, bitor(12, 10) is 14, and
            // bitxor(12, 10) is 6.
            super("unsignedrshift", ">>>", loc, l, r);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new UnsignedRShift(getLocation(), c.get(0), c.get(1));
        }
    }

    /**
     * bitnot(x): ~x.
     */
    public static class Not extends CUnaryOp {
        public Not(Location loc, AggregateExpr arg) {
            // The unary "~" is handed to CUnaryOp, and only the text form is overridden to read as
            // a bitnot call.
            super(loc, arg, "~");
        }

        @Override
        protected String getStringRepImpl() {
            return createFunctionStringRep("bitnot", getChildrenArray());
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            Object v = getOnlyChild().getCurrentValue(env);
            if (v == null) {
                return null;
            }
            // The argument's class chooses long or int complement, and a null argument gives null.
            // bitnot(5) is -6 and bitnot(0) is -1.
            return v instanceof Long ? (Object) Long.valueOf(~((Long) v).longValue())
                    : (Object) Integer.valueOf(~((Number) v).intValue());
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new Not(getLocation(), c.get(0));
        }
    }
}
