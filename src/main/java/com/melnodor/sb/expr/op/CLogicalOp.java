/*
 * Defines the boolean AND and OR operators and the if-then-else expression. Each has two
 * evaluation paths: calculateCurrentValue computes a value directly from a RuntimeEnv, while
 * calculateImpl emits Java code through a GenerationContext that declares a result variable and
 * fills it inside nested If blocks. Both paths use three-valued logic in which null means unknown,
 * so a null operand yields null unless the other operand alone decides the answer. And and Or
 * share all of the code generation and differ only in the operator string and in
 * makeUseRHSExpression, which says when the right side has to be consulted.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * Common superclass for the binary logical operators.
 *
 */
public abstract class CLogicalOp extends CBinaryExpr {

    /**
     * The result type is the superset of both operand types; the constructor then calls
     * requireSameTypes and calls badTypes when the left operand is not BOOL.
     */
    protected CLogicalOp(Location loc, AggregateExpr left, AggregateExpr right, double precedence) {
        super(loc, left.getType().superset(right.getType()), left, right, precedence);
       
        requireSameTypes();
        if (!left.getType().equals(CType.BOOL)) {
            badTypes();
        }
    }
    
    protected String getStringRepImpl() {
        return getLeftChild().getStringRep() + " " + getJavaOp() + " " + getRightChild().getStringRep();
    }

    public boolean isPurelyFunctional() {
        return getLeftChild().isPurelyFunctional() &&
               getRightChild().isPurelyFunctional();
    }
    protected abstract String getJavaOp();
    
    /**
     * Two logical ops can only be equal when their operator strings match, so an And never equals
     * an Or with identical children; the rest of the comparison is left to the superclass.
     */
    public boolean exprEquals(TypedExpr o) {
        if (o instanceof CLogicalOp) {
            CLogicalOp that = (CLogicalOp) o;
            return Util.equals(getJavaOp(), that.getJavaOp()) && super.exprEquals(o);
        } else {
            return false;
        }
    }
    
    /**
     * Caches the hash on the first call; mixing in the operator string lets And and Or over the
     * same children hash differently.
     */
    private boolean computed = false;
    private int hashVal = 0;
    public int exprHashCode() {
        if (computed) return hashVal;
        computed = true;
        return hashVal = super.exprHashCode() ^ getJavaOp().hashCode();
    }
    
    /**
     * Emits if (left is null) {...} else if (useRHS(left)) { result = right } else { result = left
     * }. The right operand's code is generated twice, once per branch, but only one branch runs,
     * so the right side is evaluated at most once and not at all when the left value decides the
     * result.
     */
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CVarDecl retValue = new CVarDecl(getLocation(), getType()).add(genCtxt);
        CValue lvalue = getLeftChild().calculate(genCtxt);
       
        com.melnodor.sb.codegen.cg.control.If ifstmt = new com.melnodor.sb.codegen.cg.control.If();
        genCtxt.add(ifstmt);
        // The null test comes first so that the else-if below, which reads the left value as a
        // plain boolean, is only reached when the left is non-null.
        Block nullBlock = ifstmt.addCondition(lvalue.nullExpr());
        GenerationContext nullCtxt = genCtxt.push(nullBlock);
        CValue nullrvalue = getRightChild().calculate(nullCtxt);
        {
        	com.melnodor.sb.codegen.cg.control.If rhsNullIf = new com.melnodor.sb.codegen.cg.control.If();
        	Expr shouldUseNull = makeUseRHSExpression(nullrvalue.toExternalExpression(nullCtxt));
        	nullBlock.add(rhsNullIf);
        	// With a null left, the result is null when the right is null or would itself defer to
        	// the right side; otherwise the right value decides. For And, null && false gives
        	// false and null && true gives null; for Or, null || true gives true and null || false
        	// gives null.
        	shouldUseNull = Op.OR(nullrvalue.nullExpr(), shouldUseNull);
        	retValue.setNull(rhsNullIf.addCondition(shouldUseNull));

        	retValue.assignFrom(rhsNullIf.getElseBlock(), nullrvalue);
        }
        
        Expr lvalueExpr = lvalue.toExternalExpression(genCtxt);
        GenerationContext trueCtxt = genCtxt.push(ifstmt.addCondition(makeUseRHSExpression(lvalueExpr)));
        CValue rvalue = getRightChild().calculate(trueCtxt);
        
        retValue.assignFrom(trueCtxt, rvalue);
        // Reaching else means the left value already decides the result (false for And, true for
        // Or), so it is copied without evaluating the right.
        retValue.assignFrom(ifstmt.getElseBlock(), lvalue);
        return retValue;
    }
    
    /**
     * Returns a boolean expression that is true when, given this operand's value, the result
     * depends on the right operand: the value itself for And, its negation for Or.
     */
    protected abstract Expr makeUseRHSExpression(Expr in);
    
    public static class Or extends CLogicalOp {
        public Or(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, left, right, 30);
        }
        
        protected String getJavaOp() {
            return "||";
        }
        
        protected String getStringRepImpl() {
            return printChild(0) + " || " + printChild(1);
        }
        
        @Override
        protected Expr makeUseRHSExpression(Expr in) {
            return Op.NOT(in);
        }
        @Override
        public Or copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Or(getLocation(), children.get(0), children.get(1));
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
            // A true left returns TRUE without evaluating the right. Otherwise the right is
            // evaluated; a null left with a null or false right gives null, and every other case
            // returns the right value, so false || null is null and null || true is true.
            Boolean first = (Boolean)getLeftChild().getCurrentValue(env);
            if (first != null && first)
                return Boolean.TRUE;

            Boolean ret = (Boolean)getRightChild().getCurrentValue(env);
            if (first == null && ret == null)
                return first;
            // When first is null, ret is non-null here because the null/null case returned above,
            // so unboxing ret cannot fail.
            if (first == null && ret == false)
                return first;
            return ret;
        }
    }
    
    public static class And extends CLogicalOp {
        public And(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, left, right, 40);
        }
        protected String getStringRepImpl() {
            return printChild(0) + " && " + printChild(1);
        }
        protected String getJavaOp() {
            return "&&";
        }
        
        @Override
        protected Expr makeUseRHSExpression(Expr in) {
            return in;
        }
        
        @Override
        public And copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new And(getLocation(), children.get(0), children.get(1));
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
            // A null left still evaluates the right, because a false right makes the result FALSE
            // while a true or null right leaves it unknown. A false left returns FALSE without
            // evaluating the right, and a true left returns the right value as is, null included.
            Boolean first = (Boolean)getLeftChild().getCurrentValue(env);
            if (first == null) {
                Boolean right = (Boolean)getRightChild().getCurrentValue(env);
                if (right != null && !right)
                    return Boolean.FALSE;
                return null;
            } else {
                if (!first)
                    return Boolean.FALSE;
            }
            return getRightChild().getCurrentValue(env);
        }
    }
    
    @NeedsSubTupleTransform(true)
    public static class If extends CExpr {
        private static CType makeType(AggregateExpr condOp, AggregateExpr trueOp, AggregateExpr falseOp) {
            return trueOp.getType().superset(falseOp.getType());
        }
        
        public If(Location loc, AggregateExpr condOp, AggregateExpr trueOp, AggregateExpr falseOp) {
            super(loc, makeType(condOp, trueOp, falseOp), condOp, trueOp, falseOp);
        }
        
        public boolean isPurelyFunctional() {
            return getChild(COND).isPurelyFunctional() &&
            getChild(TRUEV).isPurelyFunctional() &&
            getChild(FALSEV).isPurelyFunctional();
        }
        
        @Override
        public double getPrecedence() {
            return 20;
        }
        
        public AggregateExpr getTrueValue() {
            return getChild(TRUEV);
        }
        
        public AggregateExpr getFalseValue() {
            return getChild(FALSEV);
        }
        @Override
        public double getPrecedenceRequiredForChild(int childNum) {
            return 20;
        }
        
        /**
         * The expression is statically evaluable when the condition is and the branch it selects
         * is too; the other branch does not matter. A null condition counts as evaluable because
         * it yields null, and so does an EvalException, because evaluation will throw.
         */
        public boolean isStaticallyEvaluatable() {
            if (getChild(COND).isStaticallyEvaluatable()) {
                try {
                    Boolean b = (Boolean) getChild(COND).getStaticValue();
                    if (b == null)
                        return true; //return NULL
                    if (b)
                        return getChild(TRUEV).isStaticallyEvaluatable();
                    return getChild(FALSEV).isStaticallyEvaluatable();
                } catch (EvalException e) {
                    return true; //will throw
                } catch (ExprException e) {
                    return false;
                }
            } else {
                return false;
            }
        }
        
        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws EvalException, ExprException {
            // A null condition yields null without evaluating either branch. Otherwise only the
            // chosen branch is evaluated, and its value is coerced from that branch's type to this
            // expression's type.
            Boolean b = (Boolean)getChild(COND).getCurrentValue(env);
            if (b == null)
                return null;
            else {
                if (b)
                    return getType().coerceDynamically(getChild(TRUEV).getCurrentValue(env), getChild(TRUEV).getType(), getChild(TRUEV).getLocation());
                return getType().coerceDynamically(getChild(FALSEV).getCurrentValue(env), getChild(FALSEV).getType(), getChild(FALSEV).getLocation());
            }
        }

        @Override
        public AggregateExpr simplifyImpl() throws ExprException {
            
            // Folds a constant condition: null becomes a typed null value, and true or false is
            // replaced by the simplified chosen branch. An EvalException from the condition
            // becomes a ThrowFunc carrying its message, which defers the error to runtime.
            if (getChild(COND).isStaticallyEvaluatable()) {
                try {
                    Boolean cond = (Boolean)getChild(0).getStaticValue();
                    if (cond == null) {
                        // XXX: Should null in a conditional be a type error in the compiler? Most C expressions do.
                    	return getType().createNullValue();
                    }
                    if (cond)
                        return getChild(TRUEV).simplify();
                    return getChild(FALSEV).simplify();
                } catch (EvalException ex) {
                    return new ThrowFunc(getLocation(), getType(), CValue.literal(ex.getMessage()));
                }
            }
            return super.simplifyImpl();
        }
        
        protected String getStringRepImpl() {
            return "if " + printChild(COND) + " then " + printChild(TRUEV) + " else " + printChild(FALSEV);
        }
        
        /**
         * Child indexes that follow the constructor's argument order; getChild(0) in simplifyImpl
         * is the same child as COND.
         */
        private static final int COND=0, TRUEV=1, FALSEV=2;

        /**
         * Emits if (cond is null) { value = null } else if (cond) { value = trueBranch } else {
         * value = falseBranch }; each branch's code sits in its own block, so only the selected
         * branch is evaluated.
         */
        protected CValue calculateImpl(GenerationContext block) {
            CVarDecl value = new CVarDecl(getLocation(), getType()).add(block);

            CValue cond = getChild(COND).calculate(block);
            
            block = block.startIf(cond.nullExpr());
            
            value.setNull(block);
            
            block = block.addElseIf(cond.toExternalExpression(block));
            
            CValue trueExpr = getChild(TRUEV).calculate(block.push(block));
            value.assignFrom(block, trueExpr);
            
            block = block.addElse();

            CValue falseExpr = getChild(FALSEV).calculate(block.push(block));
            value.assignFrom(block, falseExpr);
            
            return value;            
        }
        
        @Override
        public AggregateExpr createSubTupleExpr(Schema.Field field) {
            return new If(getLocation(), getChild(COND),
                          getChild(TRUEV).createSubTupleExpr(field),
                          getChild(FALSEV).createSubTupleExpr(field));
        }
        
        @Override
        public If copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new If(getLocation(), children.get(0), children.get(1), children.get(2));
        }
    }
}
