/*
 * Turns the per-row boolean AND or OR into a window aggregate. The AND and OR singletons each
 * supply a function name, the two-operand expression to build and a starting value, and
 * instantiate wraps the argument in WrapSimpleInAgg. That aggregate keeps one boolean state per
 * window: initImpl sets it to the starting value, incrImpl folds each incoming value into it, and
 * calculateImpl reads it back. score accepts only a single argument whose type shares a supertype
 * with BOOL.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class CAggAndOrOp extends COp {

    @NeedsSubTupleTransform(true)
    private class WrapSimpleInAgg extends AggregateFunctionBase{

        /**
         * Boolean slot registered with the aggregate base; ref(window) resolves it against the
         * current window object, so each window keeps its own running value.
         */
        private final CState retState;

        public WrapSimpleInAgg(String functionName, Location loc,
                               AggregateExpr[] args) {
            super(functionName, loc, CType.BOOL, true, args);
            retState = addCState(CType.BOOL, functionName+" - retState ");
        }

        @Override
        public boolean isPurelyFunctional() { return true; }

        @Override
        protected void initImpl(GenerationContext genCtxt) {
            // Starts from the neutral value of the operation, so an empty window yields true for
            // andall and false for orall.
            retState.assign(genCtxt, genCtxt.getWindowObj(), defaultValue());
        }

        @Override
        protected void incrImpl(GenerationContext block) {
            Expr window = block.getWindowObj();
            CLValue ret = retState.ref(window);
            // Combines the current state and the first child in a two-child AND/OR. Example: for
            // orall with state false and input true, the expression gives true.
            CExpr op = getSimpleOp(getLocation(), ret, getChild(0));
            // Writing the result back into the same slot is what makes the value accumulate across
            // rows.
            ret.assignFrom(block, op.calculate(block));
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {
            return retState.ref(genCtxt.getWindowObj());
        }

        @Override
        public AggregateExpr createSubTupleExpr(Schema.Field field) {
            // The copy is built from a clone of the children array with no child changed.
            AggregateExpr[] args = getChildrenArray().clone();
            return new WrapSimpleInAgg(getFunctionName(), getLocation(), args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            return new WrapSimpleInAgg(getFunctionName(), getLocation(), children.toArray(new AggregateExpr[children.size()]));
        }
    }


    protected abstract CExpr getSimpleOp(Location loc, AggregateExpr... children);

    protected abstract CValue defaultValue();

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        assert args != null;

        // A call with any other number of arguments scores Long.MAX_VALUE, the same value returned
        // for an unusable type, while a match scores 0.
        if (args.length != 1) {
            return Long.MAX_VALUE;
        }

        { 
            CType type = args[0].getType();
            // A null from findSuperType means the argument type has no common type with BOOL.
            if (Coercer.findSuperType(CType.BOOL, type) == null) {
                return Long.MAX_VALUE;
            }
        }

        return 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new WrapSimpleInAgg(getFunctionName(), loc, args);
    }

    /**
     * Aggregate named andall that ANDs every value, starting from true.
     */
    public static final CAggAndOrOp AND = new CAggAndOrOp(){
        @Override
        protected String getFunctionName() {
            return "andall";
        }
        @Override
        protected CExpr getSimpleOp(Location loc, AggregateExpr... children) {
            return new CAndOrOp.AndOrExpr(CAndOrOp.AND, loc, children);
        }
        @Override
        protected CValue defaultValue() {
            return CValue.literal(true);
        }
    };

    /**
     * Aggregate named orall that ORs every value, starting from false.
     */
    public static final CAggAndOrOp OR = new CAggAndOrOp(){
        @Override
        protected String getFunctionName() {
            return "orall";
        }
        @Override
        protected CExpr getSimpleOp(Location loc, AggregateExpr... children) {
            return new CAndOrOp.AndOrExpr(CAndOrOp.OR, loc, children);
        }
        @Override
        protected CValue defaultValue() {
            return CValue.literal(false);
        }
    };
}
