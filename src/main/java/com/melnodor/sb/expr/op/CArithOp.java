/*
 * Arithmetic binary expressions (+, -, *, / and %) that can be evaluated directly, folded to
 * literals, or turned into generated code. CArithOp holds the Java operator string and precedence
 * and takes the common supertype of its operands as its type. Its static calculate builds the
 * operator expression with a null flag set when either side is null. GenDiv, behind Div and Mod,
 * adds divide-by-zero checks, forces floating-point division when the type is double, and guards
 * int and long division against null placeholders. simplifyImpl folds constant CArithOp trees into
 * literals or a runtime throw.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.BinaryOp;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CDoubleType;
import com.melnodor.sb.expr.type.CIntType;
import com.melnodor.sb.expr.type.CLongType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CArithOp extends CBinaryExpr {
    /**
     * Java operator spelling such as "+"; used in generated code, in the string form, and as the
     * only field exprEquals compares beyond the children.
     */
    protected final String javaOp;

    protected CArithOp(Location loc, AggregateExpr l, AggregateExpr r, String javaOp, double precedence) {
        // Type is the supertype of both operand types; a non-numeric result is rejected with
        // IllegalArgumentException from the constructor.
        super(loc, Coercer.findSuperType(l.getType(), r.getType()), l, r, precedence);
        this.javaOp = javaOp;
        if(!getType().isNumeric()) {
            badTypes();
        }
    }

    @Override
    public Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // Evaluates left first and returns null as soon as either side is null, so the right side
        // is not evaluated when the left is null.
        Object left = getChild(0).getCurrentValue(env);
        if(left == null) {
            return null;
        }
        
        Object right = getChild(1).getCurrentValue(env);
        if(right == null) {
            return null;
        }
                
        // The external types of both children are passed so the calculator can pick the arithmetic
        // for the raw values.
        return Op.BinaryOpCalculator.calculate(javaOp, left, getChild(0).getType().getExternalExpressionType(), 
                                               right, getChild(1).getType().getExternalExpressionType());
    }

    @Override
    protected String getStringRepImpl() {
        return printChild(0) + " " + javaOp + " " + printChild(1);
    }
    
    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
    
    @Override
    public boolean exprEquals(TypedExpr o) {
        if(o instanceof CArithOp) {
            CArithOp that = (CArithOp)o;
            return super.exprEquals(o) && Util.equals(this.javaOp, that.javaOp);
        }
        return false;
    }
    
    private boolean computed = false;
    private int hashVal = 0;
    @Override
    public int exprHashCode() {
        // Cached after the first call; the operator hash is XORed in, so a+b and a-b usually hash
        // differently.
        if(computed) return hashVal;
        hashVal = super.exprHashCode() ^ javaOp.hashCode();
        computed = true;
        return hashVal;
    }

    /**
     * The caller must pass a CPrimitiveType or the cast fails. The operator expression is always
     * built and the result is flagged null when either operand is, so it only fits operators that
     * can't throw on the placeholder values of null operands; GenDiv wraps int and long division
     * in a ternary for that reason.
     */
    static final CValue calculate(GenerationContext genCtxt, String javaOp, CType type, CValue l, CValue r) {
        Expr value = BinaryOp.getInstance(javaOp, l.toExternalExpression(genCtxt), r.toExternalExpression(genCtxt));
        return ((CPrimitiveType) type).createValue(genCtxt, value, Op.OR(l.nullExpr(), r.nullExpr()));
    }

    @Override
    public CArithOp copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Rebuilds through the constructor, so the type is recomputed from the new children; the
        // copy is a plain CArithOp with the same operator and precedence rather than a Plus, Minus
        // or Times.
        return new CArithOp(getLocation(), children.get(0), children.get(1), javaOp, getPrecedence());
    }

    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Each calculate call emits its code into genCtxt in turn, so swapping them would emit the
        // right operand's code before the left's.
        CValue lft = getLeftChild().calculate(genCtxt);		// the order of the calculate calls is important
        CValue rgt = getRightChild().calculate(genCtxt);
        return calculate(genCtxt, javaOp, getType(), lft, rgt);
    }

    public static class Plus extends CArithOp {
        public Plus(Location loc, AggregateExpr l, AggregateExpr r) {
            // Plus and minus share precedence 70, below the 80 of multiplication, division and
            // modulo, so they bind more loosely.
            super(loc, l, r, "+", 70.0); //$NON-NLS-1$
        }
    }

    public static class Minus extends CArithOp {
        public Minus(Location loc, AggregateExpr l, AggregateExpr r) {
            super(loc, l, r, "-", 70.0); //$NON-NLS-1$
        }
    }

    public static class Times extends CArithOp {
        public Times(Location loc, AggregateExpr l, AggregateExpr r) {
            super(loc, l, r, "*", 80.0);
        }
    }

    /**
     * Division and modulo share this code; the subclass supplies the result type and the error
     * message, and precedence is fixed at 80.
     */
    private static abstract class GenDiv extends CBinaryExpr {
        private final String javaOp;
        private int hashVal;

        protected GenDiv(Location loc, CType type, AggregateExpr l, AggregateExpr r, String javaOp) {
            super(loc, type, l, r, 80.0);
            this.javaOp = javaOp;
        }

        @Override
        protected String getStringRepImpl() {
            return printChild(0) + " " + javaOp + " " + printChild(1);
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            if(o instanceof GenDiv) {
                GenDiv r = (GenDiv)o;
                return super.exprEquals(o) && Util.equals(this.javaOp, r.javaOp);
            }
            return false;
        }

        private boolean computed = false;
        public int exprHashCode() {
            if(computed) return hashVal;
            computed=true;
            return hashVal=super.exprHashCode()^javaOp.hashCode();
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        /**
         * Message of the EvalException thrown when the divisor is zero.
         */
        public abstract String getDivisionByZeroMessage();

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue l = getLeftChild().calculate(genCtxt);
            CValue r = getRightChild().calculate(genCtxt);
            // coerce doubles--full correct type of the division is a superset, calculated during validation
            if(this.getType() instanceof CDoubleType) {
                l = getType().coerceFrom(l);
                r = getType().coerceFrom(r);
            }
            Expr lvalue = l.toExternalExpression(genCtxt);
            Expr rvalue = r.toExternalExpression(genCtxt);

            boolean need0Checking = true;
            // A constant divisor lets the zero check be decided while the code is generated.
            if(r.isStaticallyEvaluatable()) {
                try {
                    Object num = r.getStaticValue();
                    if(num instanceof Number) {						
                        // A constant zero always fails: the throw is emitted under an if on a true
                        // literal and a null value of the result type is returned in place of the
                        // division.
                        if(((Number)num).doubleValue()==0.0) {
                            GenerationContext if0 = genCtxt.startIf(CG.literal(true));
                            if0.add(new Throw(EvalException.class, CG.literal(getDivisionByZeroMessage())));
                            return getType().createNullValue();
                        } else {
                            // A nonzero constant divisor needs no runtime check.
                            need0Checking = false;
                        }
                    }
                } catch (ExprException e) {
                    // If the constant can't be read, the failure is only logged and the runtime
                    // zero check stays on.
                    Msg.debug(e);
                } catch (EvalException e) {
                    Msg.debug(e);
                }
            }
            if(need0Checking) {
                // A null divisor is excluded because its value is only a placeholder and must not
                // raise the error; e.g. 5 / null yields null, while 5 / 0 throws.
                Expr isZero = Op.AND(
                        Op.NOT(r.nullExpr()),
                        Op.EQ(
                                rvalue, 
                                getType().zero().toExternalExpression(genCtxt)));

                If zeroIfStmt = new If();
                zeroIfStmt.addCondition(isZero).add(
                                        new Throw(EvalException.class, 
                                                CG.literal(getDivisionByZeroMessage())));
                // The check is added to genCtxt before the division value is created below, so it
                // runs first.
                genCtxt.add(zeroIfStmt);
            }
            if(getType().equals(CType.INT) || getType() instanceof CLongType) {
                // Java int and long / and % throw ArithmeticException on zero. The zero check skips
                // null divisors, so the ternary keeps the division from running when either side
                // is null.
                CPrimitiveType intType = (CPrimitiveType) getType();
                Expr isNull = Op.OR(l.nullExpr(), r.nullExpr());
                return intType.createValue(genCtxt, 
                                new Op.Ternary(isNull, 
                                               intType.defaultExpr(), 
                                               BinaryOp.getInstance(javaOp, lvalue, rvalue)), 
                                isNull);
            } else {
                // Double division by zero does not raise an exception in Java, so only the check
                // above reports it and the general calculate suffices here.
                return CArithOp.calculate(genCtxt, javaOp, getType(), l, r);
            }
        }
    }

    public static class Div extends GenDiv {

        private static CType makeType(AggregateExpr l, AggregateExpr r) {
            CType lt = l.getType(), rt = r.getType();
            // Only int or long on both sides gives DOUBLE, e.g. int / long is DOUBLE; any other
            // pairing, such as double / int, takes the superset of the two types.
            if(!((lt instanceof CIntType || lt instanceof CLongType) &&
                    (rt instanceof CIntType || rt instanceof CLongType))) {
                // if anything other than int/long / int/long, superset wins
                return lt.superset(rt);
            } else {
                return CType.DOUBLE;
            }
        }

        public Div(Location loc, AggregateExpr l, AggregateExpr r) {
            super(loc, makeType(l, r), l, r,  "/");
        }

        @Override
        public String getDivisionByZeroMessage() {
            return Messages.getString("CArithOp.DivisionByZeroException"); //$NON-NLS-1$
        }

        @Override
        public Div copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Div(getLocation(), children.get(0), children.get(1));
        }

    }

    public static class Mod extends GenDiv {

        public Mod(Location loc, AggregateExpr l, AggregateExpr r) {
            // Modulo keeps the superset type, so int % int stays INT and takes the guarded integer
            // path in calculateImpl.
            super(loc, l.getType().superset(r.getType()), l, r, "%");
        }

        @Override
        public String getDivisionByZeroMessage() {
            return Messages.getString("CArithOp.ModuloByZeroException"); //$NON-NLS-1$
        }

        @Override
        public Mod copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Mod(getLocation(), children.get(0), children.get(1));
        }

    }

    /**
     * Serves CArithOp and its Plus, Minus and Times subclasses; Div and Mod derive from
     * CBinaryExpr and don't use it.
     */
    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
        // A constant subtree is replaced by a literal of this type, or by a typed null literal
        // when the value is null.
        if(isStaticallyEvaluatable() && allowLiteralsFolding()) {
            try {
                Object simple = getStaticValue();
                if(simple == null) {
                    return getType().createNullValue();
                }
                return CValue.literal(getLocation(), simple, getType());
            } catch(EvalException ex) {
                // An evaluation error while folding becomes a ThrowFunc that raises the same
                // message when the expression runs, so the error surfaces then and not during
                // simplification.
                return new ThrowFunc(getLocation(), getType(), CValue.literal(ex.getMessage()));
            }
        }

        // Otherwise each child is simplified on its own and the node is rebuilt around the
        // results, which also recomputes its type.
        List<AggregateExpr> simpleChildren = new ArrayList<AggregateExpr>();
        for(AggregateExpr child : getChildren()) {
            simpleChildren.add(child.simplify());
        }

        return copyWithDifferentChildren(simpleChildren);
    }


}
