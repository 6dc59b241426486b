/*
 * Collects rows of numbers for a multi-series correlation and computes the coefficient through
 * CorrelationType. The correlation_coefficient operator evaluates nothing itself. It rewrites its
 * call into a CallJava aggregate naming this class, passing the statistic name, the selected index
 * and the remaining values packed into one list. Each accumulate call appends the list's values to
 * one series per position, and calculate hands those series on. The name and index from the first
 * call are kept until init resets the state.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.functions.List;
import com.melnodor.sb.functions.aggregate.CallJava;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.LinkedList;

public class MultiCorrelationAgg extends AggregateWindow {

    /** Use this when instantiating Aggregates for this class using CallJava. */
    public static final AggregateExpr NAME_EXPR = CValue.literal(
            MultiCorrelationAgg.class.getName());

    /** Operator correlation_coefficient, rewritten into a CallJava aggregate on this class. */
    public static final COp Op = new COp() {
        @Override
        protected String getFunctionName() {
            return "correlation_coefficient";
        }

        @Override
        public AggregateExpr instantiate(final Location loc, final ExprContext ctxt,
                                         final AggregateExpr[] args) throws ExprException {
            // Class name, statistic name, index and the list of numbers
            final AggregateExpr[] newArgs = new AggregateExpr[4];

            // Hardcoded name of this class that is instantiated through the JAR functionality.
            newArgs[0] = NAME_EXPR;

            // Correlation name
            newArgs[1] = args[0];

            // Selected index
            newArgs[2] = args[1];

            // All remaining arguments are gathered into one list
            AggregateExpr [] listArg = new AggregateExpr[args.length-2];
            int n = 0;
            for (int m=2; m < args.length; m++) {
                listArg[n] = args[m]; n++;
            }

            // Example: arguments name, index, a, b, c become CallJava(class name, name, index,
            // list(a, b, c)).
            newArgs[3] = List.INSTANCE.instantiate(loc, ctxt, listArg);

            return CallJava.INSTANCE.instantiate(loc, ctxt, newArgs);
        }

        @Override
        public long score(final TypedExpr[] args, final boolean canCoerceAll) {
            // We're applicable if the initial fields are a statistic name (fuzzy) and 0-indexed value.
            if (args.length < 3)
                return Long.MAX_VALUE;

            if (!CType.STRING.equals(args[0].getType()))
                return Long.MAX_VALUE;

            if (!CType.INT.equals(args[1].getType()))
                return Long.MAX_VALUE;

            // All subsequent values must be doubles.
            for (int n=2; n < args.length; n++)
                if (!CType.DOUBLE.equals(args[n].getType()))
                    return Long.MAX_VALUE;

            // Only exact type equality is checked, so an int or long value in a numeric position
            // is rejected rather than coerced.
            return 0;
        }
    };

    private String correlationName;
    /** Selected index (0-indexed) */
    private int selectedIndex;
    private java.util.List<java.util.List<Double>> sets;

    /**
     * Resets the state so the next accumulate call treats its name, index and list size as the
     * first ones.
     */
    public void init() {
        correlationName = null;
        sets = null;
        selectedIndex = -1;
    }

    private final static int PERMISSIBLE_DIST = 3;

    /** @return TRUE if the edit distance between the specified names is less than PERMISSIBLE_DIST.
     */
    private static boolean sameName(final String oldName, final String newName) {
        // Two names count as the same when fewer than three single-character edits separate them:
        // a distance of 2 passes and a distance of 3 fails.
        return StrUtil.getEditDistance(oldName, newName) < PERMISSIBLE_DIST;
    }

    @CustomFunctionResolver("getAccumulateResolver")
    public void accumulate(final String name, final int selectedIndex,
                           final java.util.List<Double> nums) {
        if (correlationName != null) {
            if (!sameName(correlationName, name))
                throw new IllegalArgumentException(
                      "Correlation type must not change  over time. " +
                      "Old: " + correlationName + ", new: " + name);

            // The index, unlike the name, must match exactly.
            if (selectedIndex != this.selectedIndex)
                throw new IllegalArgumentException(
                      "Selected index must not change over time. " +
                      "Old: " + this.selectedIndex + ", new: " + selectedIndex);
        } else {
            correlationName = name;
            // The first call fixes the number of series from its list size, with one empty list
            // per position.
            sets = new ArrayList<java.util.List<Double>>(nums.size());
            this.selectedIndex = selectedIndex;

            for (int n=0; n < nums.size(); n++)
                sets.add(new LinkedList<Double>());
        }

        // Later lists must have the same size; this is checked only when assertions are enabled.
        assert(nums.size() == sets.size()) : "Mismatched list sizes";

        // Each value is appended to the series at its own position, so series n holds the n-th
        // value of every call in arrival order; the backward loop does not change that.
        for (int n=nums.size()-1; n >= 0; n--) {
            sets.get(n).add(nums.get(n));
        }
    }

    /**
     * Named by the CustomFunctionResolver annotation on accumulate; it expects a string, an int
     * and a double list, and reports a double list as the result type.
     */
    public static CompleteDataType getAccumulateResolver(final CompleteDataType nameType,
                                                         final CompleteDataType indexType,
                                                         final CompleteDataType numsType) {
        assert CompleteDataType.forString().equals(nameType) : "Name must be a String";
        assert CompleteDataType.forInt().equals(indexType) : "Index must be an int";
        assert CompleteDataType.forDoubleList().equals(numsType) : "All numbers must be in a list";
        return CompleteDataType.forDoubleList();
    }

    public java.util.List<Double> calculate() {
        // If accumulate was never called, the name passed on is null, the index is -1 and the
        // series are null.
        return CorrelationType.getMultiCoefficientByName(correlationName, selectedIndex, sets);
    }

}
