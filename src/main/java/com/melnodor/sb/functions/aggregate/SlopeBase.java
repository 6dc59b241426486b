package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

/**
 * Shared state and expressions for two-argument regression aggregates such as Slope
 */
abstract class SlopeBase extends BasicAgg
{
    /**
     * Fields ending in 1 refer to the first argument, and fields ending in 2 to the second.
     */
    private static CTupleType makeStateType()
    {
        return  CTupleType.forSchema(new Schema(null, new Schema.Field[]{
                new Schema.Field("count",          CompleteDataType.forInt()), //$NON-NLS-1$
                new Schema.Field("sum1",           CompleteDataType.forDouble()), //$NON-NLS-1$
                new Schema.Field("sum2",           CompleteDataType.forDouble()), //$NON-NLS-1$
                new Schema.Field("sumOfSquares1",  CompleteDataType.forDouble()), //$NON-NLS-1$
                new Schema.Field("sumOfSquares2",  CompleteDataType.forDouble()), //$NON-NLS-1$
                new Schema.Field("sumOfProducts",  CompleteDataType.forDouble()) //$NON-NLS-1$
                }));
    }

    protected SlopeBase(String functionName, Location loc, AggregateExpr arg1, AggregateExpr arg2)
    {
        super(functionName, loc, new AggregateExpr[]{arg1,arg2}, CType.DOUBLE, false);
    }

    @Override
    protected CValue getInitialStateImpl()
    {
        return getInitialState(getLocation());
    }

    /**
     * All sums start at 0.0 and count at 0, which is the same tuple the decr and merge expressions
     * produce for an empty state.
     */
    private static CValue getInitialState(Location loc)
    {
        return new CTupleValue(loc,
                                makeStateType(),
                                new CValue[]{CValue.literal(0),
                                              CValue.literal(0.0),
                                              CValue.literal(0.0),
                                              CValue.literal(0.0),
                                              CValue.literal(0.0),
                                              CValue.literal(0.0)});
    }

    @Override
    protected String getIncrExprImpl()
    {
        // A pair is accumulated only when both values are non-null. That keeps count and every sum
        // over the same set of pairs.
        return MessageFormat.format(
            // if either value is null, keep the same state
            "if isnull({1}) or isnull({2})" + //$NON-NLS-1$
            "then tuple( " + // don't increase count //$NON-NLS-1$
                "{0}.count " + //$NON-NLS-1$
                  "AS count, " +  //$NON-NLS-1$
                "{0}.sum1 " + //$NON-NLS-1$
                  "AS sum1, " +  //$NON-NLS-1$
                "{0}.sum2 " + //$NON-NLS-1$
                  "AS sum2, " + //$NON-NLS-1$
                "{0}.sumOfSquares1 " + //$NON-NLS-1$
                  "AS sumOfSquares1, " +  //$NON-NLS-1$
                "{0}.sumOfSquares2 " + //$NON-NLS-1$
                  "AS sumOfSquares2, " +  //$NON-NLS-1$
                "{0}.sumOfProducts " + //$NON-NLS-1$
                  "AS sumOfProducts)" + //$NON-NLS-1$
            "else " +
            // otherwise increment values and increase count
            "tuple(" + //$NON-NLS-1$
                "( {0}.count " + //$NON-NLS-1$
                  "+ 1) " + //$NON-NLS-1$
                  "AS count,(" + //$NON-NLS-1$
                  " {0}.sum1 " + //$NON-NLS-1$
                  "+ {1}) " + //$NON-NLS-1$
                  "AS sum1,(" + //$NON-NLS-1$
                  " {0}.sum2 " + //$NON-NLS-1$
                  "+ {2}) " + //$NON-NLS-1$
                  "AS sum2,(" + //$NON-NLS-1$
                  " {0}.sumOfSquares1 " + //$NON-NLS-1$
                  "+ sqr({1}) ) "  + //$NON-NLS-1$
                  "AS sumOfSquares1,(" + //$NON-NLS-1$
                  " {0}.sumOfSquares2 " + //$NON-NLS-1$
                  "+ sqr({2}) ) "  + //$NON-NLS-1$
                  "AS sumOfSquares2,(" + //$NON-NLS-1$
                  " {0}.sumOfProducts " + //$NON-NLS-1$
                  "+ ({1} * {2}) ) " + //$NON-NLS-1$
                  "AS sumOfProducts)",
                  "_state", //$NON-NLS-1$
                  "_arg", "_arg1"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String getDecrExprImpl()
    {
        // Null pairs are skipped, as in incr, because they were never added. At count 1 the state
        // resets to exact zeros instead of subtracting, which drops any floating-point residue
        // left by repeated add and subtract.
        return MessageFormat.format(
             "if isnull({1}) or isnull({2})" +  //$NON-NLS-1$
             "then tuple( " + //$NON-NLS-1$
                 "{0}.count " + //$NON-NLS-1$
                   "AS count, " + // do nothing if accumulate is null, b/c we only incremented on non-nulls //$NON-NLS-1$
                 "{0}.sum1 " + //$NON-NLS-1$
                   "AS sum1, " +  //$NON-NLS-1$
                 "{0}.sum2 " + //$NON-NLS-1$
                   "AS sum2, " +  //$NON-NLS-1$
                 "{0}.sumOfSquares1 " + //$NON-NLS-1$
                   "AS sumOfSquares1, " +  //$NON-NLS-1$
                 "{0}.sumOfSquares2 " + //$NON-NLS-1$
                   "AS sumOfSquares2, " +  //$NON-NLS-1$
                 "{0}.sumOfProducts " + //$NON-NLS-1$
                   "AS sumOfProducts)" + //$NON-NLS-1$
             " else " +
            // not nulls so decrement state
            // if we're decrementing to 0, then everything else should be 0 so return initial state
            "if {0}.count == 1 " + //$NON-NLS-1$
            "then tuple( " + //$NON-NLS-1$
                // initial state
                "0 " +        //$NON-NLS-1$
                "AS count, " + //$NON-NLS-1$
                "0.0 " +       //$NON-NLS-1$
                "AS sum1, " +  //$NON-NLS-1$
                "0.0 " +       //$NON-NLS-1$
                "AS sum2, " +   //$NON-NLS-1$
                "0.0 " +        //$NON-NLS-1$
                "AS sumOfSquares1, " + //$NON-NLS-1$
                "0.0 " +        //$NON-NLS-1$
                "AS sumOfSquares2, " + //$NON-NLS-1$
                "0.0 " +        //$NON-NLS-1$
                "AS sumOfProducts)" + //$NON-NLS-1$
            // otherwise decrement values and count
            "else " +
            "tuple(" + //$NON-NLS-1$
                "( {0}.count " + //$NON-NLS-1$
                  "- 1) " + //$NON-NLS-1$
                  "AS count,(" + //$NON-NLS-1$
                  " {0}.sum1 " + //$NON-NLS-1$
                  "- {1}) " + //$NON-NLS-1$
                  "AS sum1,(" + //$NON-NLS-1$
                  " {0}.sum2 " + //$NON-NLS-1$
                  "- {2}) " + //$NON-NLS-1$
                  "AS sum2,(" + //$NON-NLS-1$
                  " {0}.sumOfSquares1 " +   //$NON-NLS-1$
                  "- sqr({1}) ) "  + //$NON-NLS-1$
                  "AS sumOfSquares1,(" + //$NON-NLS-1$
                  " {0}.sumOfSquares2 " + //$NON-NLS-1$
                  "- sqr({2}) ) "  + //$NON-NLS-1$
                  "AS sumOfSquares2,(" + //$NON-NLS-1$
                  " {0}.sumOfProducts " + //$NON-NLS-1$
                  "- ({1} * {2}) ) " + //$NON-NLS-1$
                  "AS sumOfProducts)",
                  "_state", //$NON-NLS-1$
                  "_arg", "_arg1"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    protected String getAggStateExprImpl()
    {
        // The notnull wrappers turn the null results of count and sum over no input into 0 and
        // 0.0. That matches the initial state.
        return MessageFormat.format(
                    // by putting 'notnull' on the end of these calcs we'll get 0 rather than null when
                    // there are no (non-null) inputs
                  "tuple( " + //$NON-NLS-1$
                  "int_notnull(count({1})) "  + //$NON-NLS-1$
                  "AS count," + //$NON-NLS-1$
                  "double_notnull(sum({1})) "  + //$NON-NLS-1$
                  " AS sum1," + //$NON-NLS-1$
                  "double_notnull(sum({2})) "  + //$NON-NLS-1$
                  " AS sum2," + //$NON-NLS-1$
                  "double_notnull(sum_of_squares({1})) AS "  + //$NON-NLS-1$
                  "sumOfSquares1," + //$NON-NLS-1$
                  "double_notnull(sum_of_squares({2})) AS " + //$NON-NLS-1$
                  "sumOfSquares2," + //$NON-NLS-1$
                  "double_notnull(sum_of_products({1},{2})) AS " + //$NON-NLS-1$
                  "sumOfProducts " + //$NON-NLS-1$
                  ")", //$NON-NLS-1$
                  "_state", "_arg", "_arg1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    protected String getMergeExprImpl()
    {
        // Two empty states merge to the initial state. Otherwise every field is summed field by
        // field.
        return MessageFormat.format(
             "if {0}.count + {1}.count == 0 " + //$NON-NLS-1$
             "then tuple ( " + // if counts are 0 then return initial state //$NON-NLS-1$
                "0   " + //$NON-NLS-1$
                "AS count, " + //$NON-NLS-1$
                "0.0 " + //$NON-NLS-1$
                "AS sum1, " +  //$NON-NLS-1$
                "0.0 " + //$NON-NLS-1$
                "AS sum2, " +   //$NON-NLS-1$
                "0.0 " + //$NON-NLS-1$
                "AS sumOfSquares1, " + //$NON-NLS-1$
                "0.0 " + //$NON-NLS-1$
                "AS sumOfSquares2, " + //$NON-NLS-1$
                "0.0 " + //$NON-NLS-1$
                "AS sumOfProducts)" + //$NON-NLS-1$
             " else tuple(" + //$NON-NLS-1$
                "( {0}.count " + //$NON-NLS-1$
                  "+ {1}.count)" +  //$NON-NLS-1$
                  " AS count,(" +  //$NON-NLS-1$
                  " {0}.sum1  " +  //$NON-NLS-1$
                  "+ {1}.sum1 ) " + //$NON-NLS-1$
                  "AS sum1,(" +  //$NON-NLS-1$
                  " {0}.sum2  " + //$NON-NLS-1$
                  "+ {1}.sum2 ) " + //$NON-NLS-1$
                  "AS sum2,(" +  //$NON-NLS-1$
                  " {0}.sumOfSquares1 " + //$NON-NLS-1$
                  "+ {1}.sumOfSquares1) " + //$NON-NLS-1$
                  "AS sumOfSquares1,(" +
                  " {0}.sumOfSquares2 " +
                  "+ {1}.sumOfSquares2) " + //$NON-NLS-1$
                  "AS sumOfSquares2,(" +   //$NON-NLS-1$
                  " {0}.sumOfProducts " + //$NON-NLS-1$
                  "+ {1}.sumOfProducts) " + //$NON-NLS-1$
                  "AS sumOfProducts)",
                  "_state1", "_state2"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * getResExpr gives the formula over state placeholder {0}. specialCase must be an if/then
     * chain without a final else, because the result expression appends the else branch.
     */
    protected abstract String getResExpr();
    protected abstract String specialCase();


    // the result is specialCase() if it applies, otherwise getResExpr()
    @Override
    protected String getResultExprImpl()
    {

        // Any null state field yields null. Otherwise specialCase is checked first, and getResExpr
        // is used only when none of its conditions match.
        return MessageFormat.format(
        // if any state field components are null, return null
        "if " + //$NON-NLS-1$
        "isnull({0}.count) " + //$NON-NLS-1$
        "or isnull({0}.sum1) " + //$NON-NLS-1$
        "or isnull({0}.sum2) " + //$NON-NLS-1$
        "or isnull({0}.sumOfSquares1) " + //$NON-NLS-1$
        "or isnull({0}.sumOfSquares2) " + //$NON-NLS-1$
        "or isnull({0}.sumOfProducts) " + //$NON-NLS-1$
        "then null " + // bad state //$NON-NLS-1$
        "else " + specialCase() +  //$NON-NLS-1$
        // else result expr
        " else " + getResExpr(), //$NON-NLS-1$
        "_state"); //$NON-NLS-1$
    }
}
