/*
 * Builds the n-ary boolean operators AND, OR and XOR as three singleton strategies and turns a
 * call of one into generated code with three-valued null handling. score and instantiate accept
 * two or more operands coercible to BOOL and wrap them in an AndOrExpr tied to the chosen
 * singleton. AndOrExpr.calculateImpl emits code that stores the first operand in a result
 * variable. Inside a labelled block it then folds each later operand in with makeBoolOp. It breaks
 * out of the label when an operand equals shortCircuitingValue or, for XOR, when a null is seen.
 * The singletons differ only through the abstract hooks and the isShortCiruited override.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Label;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CExpr;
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
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@NeedsSubTupleTransform(false)
abstract class CAndOrOp extends COp {

    /**
     * Private, so the only instances are the constants declared in this class; AndOrExpr compares
     * operators by these instances.
     */
    private CAndOrOp() {
    }

    /**
     * Combines with bitwise XOR of primitive booleans; it has no short-circuit value, and any null
     * operand makes the result null, e.g. xorall(true, null, false) is null.
     */
    public static final CAndOrOp XOR = new CAndOrOp() {
        
        // Never lets the first operand skip the remaining ones, since XOR needs every operand's
        // value.
        @Override
        protected Expr isShortCiruited(CValue curChild) {
            return CG.BOOL_FALSE;
        }

        @Override
        protected String getFunctionName() {
            return "xorall"; //$NON-NLS-1$
        }

        @Override
        protected Expr makeBoolOp(Expr l, Expr r) {
            return Op.BIT_XOR(l, r);
        }
        
        @Override
        protected Expr shortCircuitingValue() {
            return null;
        }
        
        @Override
        protected boolean nullIsContagious() {
            return true;
        }
        
    };
    
    /**
     * Short-circuits on false; a null operand nulls the running result but does not stop
     * evaluation, so a later false still wins: andall(null, false) yields false, andall(true,
     * null) yields null.
     */
    public static final CAndOrOp AND = new CAndOrOp() {

        @Override
        protected String getFunctionName() {
            return "andall"; //$NON-NLS-1$
        }

        @Override
        protected Expr makeBoolOp(Expr l, Expr r) {
            return new Op.And(l, r);
        }

        @Override
        protected Expr shortCircuitingValue() {
            return CG.BOOL_FALSE;
        }

        @Override
        protected boolean nullIsContagious() {
            return false;
        }
        
    };

    /**
     * Short-circuits on true with the same null rule as AND: orall(null, true) yields true,
     * orall(false, null) yields null.
     */
    public static final CAndOrOp OR = new CAndOrOp() {
        
        @Override
        protected String getFunctionName() {
            return "orall"; //$NON-NLS-1$
        }
        
        @Override
        protected Expr makeBoolOp(Expr l, Expr r) {
            return new Op.Or(l, r);
        }

        @Override
        protected Expr shortCircuitingValue() {
            return CG.BOOL_TRUE;
        }
        
        @Override
        protected boolean nullIsContagious() {
            return false;
        }

    };

    /**
     * Combines the running result with the current operand as primitive booleans; it is only
     * emitted where neither side is null.
     */
    protected abstract Expr makeBoolOp(Expr l, Expr r);
    
    /**
     * Value that ends evaluation once an operand equals it, or null when no such value exists; a
     * null return also turns off the per-operand short-circuit checks in calculateImpl.
     */
    protected abstract Expr shortCircuitingValue();
    
    /**
     * True when a single null operand decides the result, letting the generated code stop at the
     * first null.
     */
    protected abstract boolean nullIsContagious();
    
    /**
     * Emits a test that is false for a null operand and otherwise compares the operand to
     * shortCircuitingValue, so a null never triggers a short circuit.
     */
    protected Expr isShortCiruited(CValue curChild) {
        return Op.TERNARY(
                curChild.nullExpr(), 
                CG.BOOL_FALSE, // if child is null, then we can never short-circuit
                Op.EQ(curChild.asPrimitiveBool(), shortCircuitingValue()));
    }
    
    public static class AndOrExpr extends CExpr {

        private final CAndOrOp op;

        /**
         * Shared by every AndOrExpr so each generated label name is distinct; AtomicInteger keeps
         * the numbers distinct even when expressions are generated from several threads.
         */
        private static final AtomicInteger labelCounter = new AtomicInteger();
        
        public AndOrExpr(final CAndOrOp op, final Location loc, AggregateExpr... children) {
            super(loc, CType.BOOL, children);
            this.op = op;
        }        
        
        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            if(o instanceof AndOrExpr) {
                AndOrExpr that = (AndOrExpr)o;
                // Two expressions match only with equal children and the same operator singleton.
                return super.exprEquals(o) && Util.equals(this.op, that.op);
            }
            return false;
        }
        
        private int hashVal = 0;
        private boolean computed = false;
        /**
         * Computed once and cached; the operator's hash is mixed into the children hash, so AND
         * and OR over the same operands usually hash differently.
         */
        public int exprHashCode() {
            if(computed)
                return hashVal;
            hashVal=super.exprHashCode()^op.hashCode();
            computed=true;
            return hashVal;
        }
        
        
        @Override
        public CValue calculateImpl(GenerationContext block) {
            
            // this is the result of the operation
            CVarDecl ret = new CVarDecl(getLocation(), getType());
            // Added to the block before any operand is evaluated, so every branch emitted below
            // can assign it.
            ret.add(block);
            
            // evaluate the first child and store the result in ret
            CValue firstChild = Coercer.coerce(getChild(0), CType.BOOL).calculate(block);
            // The first operand becomes the result outright, so when the remaining operands are
            // skipped at runtime the result is just the first operand, null included.
            ret.assignFrom(block, firstChild);
            
            Expr cond = CG.literal(true);
            if (op.nullIsContagious()) {
                // xor contagion short curcuit: if first child is null, result is null
                cond = Op.NOT(firstChild.nullExpr());
            }
                        
            // if the first child did not cause short-circuiting, evaluate remaining children
            GenerationContext ifNotShortCircuited = block.startIf(Op.AND(cond, Op.NOT(op.isShortCiruited(firstChild))));
            Block childrenBlock = new Block();
            // The Break statements below jump to the end of this label, skipping every operand not
            // yet evaluated.
            String labelName = "Children" + labelCounter.incrementAndGet(); //$NON-NLS-1$
            ifNotShortCircuited.add(new Label(labelName, childrenBlock));
            GenerationContext childrenBlockContext = ifNotShortCircuited.push(childrenBlock);
            
            // Read once because it is the same for every operand; it is null for XOR.
            Expr shortCircuitingValue = op.shortCircuitingValue();
            
            // compute values of remaining children, bail if they short circuit
            for (int i=1; i<getChildCount(); i++) {

                // compute value of the i-th child                
                CValue curChild = Coercer.coerce(getChild(i),CType.BOOL).calculate(childrenBlockContext);
                
                // a null child makes the running result null
                GenerationContext ifChildNullBlock = childrenBlockContext.startIf(curChild.nullExpr());
                ifChildNullBlock.addComment("if null block"); //$NON-NLS-1$
                // For AND and OR a null operand only nulls the result; evaluation continues
                // because a later short-circuiting operand can still decide the outcome.
                ret.assignFrom(ifChildNullBlock, CBoolLiteralValue.nullValue(CType.BOOL));
                if (op.nullIsContagious()) {
                    // For XOR the result stays null whatever follows, so the remaining operands
                    // are skipped.
                    ifChildNullBlock.add(new Break(labelName));
                }
                
                // otherwise, if ret is not null, combine it with the current child
                GenerationContext elseBlock = ifChildNullBlock.addElseIf(Op.NOT(ret.nullExpr()));
                elseBlock.addComment("else if block");
                ret.assignFrom(elseBlock, CType.BOOL, op.makeBoolOp(ret.asPrimitiveBool(), curChild.asPrimitiveBool()));
                
                // if this is a non-XOR operator that can "short circuit" on a given value, 
                // and the current child achieved that value, we can just call it here
                if (shortCircuitingValue != null) {
                    // Checked after combining so that a short-circuiting operand also overrides a
                    // null running result; e.g. in andall(true, null, false) the result becomes
                    // null after the second operand, then false sets it to false and breaks.
                    GenerationContext shortCircuitedBlock = childrenBlockContext.startIf(op.isShortCiruited(curChild));
                    ret.assignFrom(shortCircuitedBlock, CType.BOOL, shortCircuitingValue);
                    shortCircuitedBlock.add(new Break(labelName));
                }
            }
            
            // ret holds the combined value and its null flag on every path out of the label.
            return ret;
        }

        @Override
        protected String getStringRepImpl() {
            // Builds e.g. "andall(a, b, c)" from the function name and each child's own
            // representation.
            List<String> childrenReps = new ArrayList<String>();
            for (AggregateExpr expr : getChildren()) {
                childrenReps.add(expr.getStringRep());
            }
            return MessageFormat.format("{0}({1})", op.getFunctionName(), //$NON-NLS-1$
                    Util.join(", ", childrenReps)); //$NON-NLS-1$
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // Keeps the same operator and location; only the operands change.
            return new AndOrExpr(op, getLocation(), children.toArray(new AggregateExpr[children.size()]));
        }
        
    }       

    public long score(TypedExpr[] args, boolean canCoerceAll) {
        assert(args != null);
        // Fewer than two operands gives Long.MAX_VALUE, the same value returned when an operand
        // can't become BOOL; 0 is returned only when every check passes.
        if(args.length < 2) {
            // bail if we don't have the right number of args
            return Long.MAX_VALUE;
        }
        for(TypedExpr expr : args) {
            if(!Coercer.canCoerce(expr.getType(), CType.BOOL)) {
                // bail if all the args aren't coercible to bool
                return Long.MAX_VALUE;
            }
        }
        // we're good!
        return 0;    
    }

    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The new expression is bound to this singleton, which decides its combining,
        // short-circuit and null rules.
        return new AndOrExpr(this, loc, args);            
    }

}
