/*
 * Null-aware running total with incremental add, subtract and merge, plus the sumif operator that
 * rewrites sumif(x, cond) into a plain sum over a conditional expression. The string templates
 * bind _state, _arg, _state1 and _state2, which the base class parses into expressions. The result
 * type equals the argument type, and the state starts as null, so an aggregate that sees only null
 * inputs stays null.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class Sum extends BasicAgg {

    public static final String NAME = "sum";

    public Sum(Location loc, AggregateExpr field) {
        super(NAME, loc, field, field.getType(), false);
    }

    /**
     * In the case that the child expressions change, we create a new aggregate
     * instance rather than a new expression instance with alternate children.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        return new Sum(getLocation(), children.get(0));
    }

    @Override
    protected CValue getInitialStateImpl() {
        // State starts null rather than zero, so a sum over no non-null values is null, not 0.
        return createNull(args[0]);
    }

    @Override
    protected String getIncrExprImpl() {
        // Null arguments leave the state as it is, and a null state adopts the first non-null
        // argument; e.g. state null, then 5 gives 5, then 3 gives 8.
        return MessageFormat.format(
                "if isnull({1}) then {0}" + " else if isnull({0}) then {1}" + " else {0} + {1}",
                "_state", "_arg");
    }

    @Override
    protected String getDecrExprImpl() {
        // Removing a value from a null state yields its negation, e.g. removing 5 gives -5.
        return MessageFormat.format(
                "if isnull({1}) then {0}" + " else if isnull({0}) then -{1}" + " else {0} - {1}",
                "_state", "_arg");
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    /**
     * Builds If(cond, value, null) and sums it, so rows where the condition is false contribute
     * null, which the increment expression ignores.
     */
    public static final COp SUM_IF = new COp() {

        @Override
        protected String getFunctionName() {
            return NAME_SUM_IF;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException {
            AggregateExpr arg =
                    new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
            return new Sum(loc, arg);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Returns 0 only for exactly two arguments where the first type is std-devable and the
            // second is BOOL; every other argument shape scores Long.MAX_VALUE.
            switch (args.length) {
            case 2:
                if (args[0].getType().isStdDevable() && args[1].getType().equals(CType.BOOL)) {
                    return 0;
                }
                break;
            default:
                break;
            }
            return Long.MAX_VALUE;
        }
    };

    public static final String NAME_SUM_IF = "sumif";

    @Override
    protected String getAggStateExprImpl() {
        return "sum(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // Either partial sum may be null (a partition with no non-null values), so a null side
        // yields the other side unchanged.
        return MessageFormat.format("if isnull({0}" + ") then {1}"
                + " else if isnull({1}) then {0}" + " else {0} + {1}", "_state1", "_state2");
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        comment(genCtxt, "calculate " + getStringRep());
        // The result is the state itself, so no result expression is evaluated here.
        return state.ref(genCtxt.getWindowObj());
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

}
