package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * Percentile aggregate function
 *
 */
public class Percentile extends BasicAgg
{
    public static final String NAME = "percentile"; //$NON-NLS-1$

    /**
     * These are placeholder names inside the generated expression text. FIELD_VAL is the value
     * being aggregated and PERCENT_VAL is the percentile argument.
     */
    private static final String FIELD_VAL = "_arg"; //$NON-NLS-1$
    private static final String PERCENT_VAL = "_arg1"; //$NON-NLS-1$

    private static final String CHECK_NULL =
        "(" + //$NON-NLS-1$
        "isnull(" + FIELD_VAL + ") OR " + //$NON-NLS-1$ //$NON-NLS-2$
        "isnull(" + PERCENT_VAL + ")" + //$NON-NLS-1$ //$NON-NLS-2$
        ")"; //$NON-NLS-1$

    private static final String CHECK_INVALID_RANGE =
        "(" + //$NON-NLS-1$
        PERCENT_VAL + "<0 OR " + PERCENT_VAL + ">100" + //$NON-NLS-1$ //$NON-NLS-2$
        ")"; //$NON-NLS-1$

    /**
     * Index into the ascending-sorted list. Count 10 at 25 percent gives int(2.5)-1 = 1, the
     * second smallest value. Count 10 at 5 percent gives int(0.5)-1 = -1, which the result
     * expression turns into null.
     */
    private static final String INDEX_OF_RESULT =
        "(int(_state.count * _state.percentile/100)-1)"; //$NON-NLS-1$

    private static final String UNDERFLOW_MSG = "\"no state for percentile\""; //$NON-NLS-1$

    private static final String INVALID_ARG_MSG = "\"value for percentile must be between 0 and 100\""; //$NON-NLS-1$

    /**
     * Built on each call, so the message reflects the current MAX_STATE_SIZE.
     */
    private static final String getOutOfMemMsg()
    {
        return "\"The function has reached it maximum state size of " //$NON-NLS-1$
               + CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE
               + " elements\""; //$NON-NLS-1$
    }

    /**
     * State tuple: count of accepted values, the percentile (typed like the second argument), and
     * the list of values (typed like the first argument).
     */
    private static CTupleType makeStateType(AggregateExpr fieldArg, AggregateExpr percentileArg)
    {
        Schema.Field countField = new Schema.Field("count", CompleteDataType.forInt()); //$NON-NLS-1$
        Schema.Field percentileField = new Schema.Field("percentile", percentileArg.getType().createCompleteDataType()); //$NON-NLS-1$
        Schema.Field elementsListField = new Schema.Field("elementsList", CompleteDataType.forList(fieldArg.getType().createCompleteDataType())); //$NON-NLS-1$
        return CTupleType.forSchema(new Schema(null, new Schema.Field[]{countField, percentileField, elementsListField}));
    }

    public Percentile(Location loc, AggregateExpr arg1, AggregateExpr arg2) throws ExprException
    {
        super(NAME, loc, new AggregateExpr[]{arg1, arg2}, arg1.getType(), true);

        // The compile-time range check runs only when the percentile is a constant. Otherwise the
        // generated incr expression checks the range per tuple.
        if (arg2.isStaticallyEvaluatable())
        {
            Object staticVal = null;
            try
            {
                staticVal = args[1].getStaticValue();
            }
            catch (EvalException e)
            {
                throw new ExprException(getLocation(), e);
            }
            catch (ExprException e)
            {
                throw new ExprException(getLocation(), e);
            }
            if (staticVal == null)
            {
                throw new ExprException(getLocation(), "second argument for percentile must be non-null"); //$NON-NLS-1$
            }
            else if (staticVal instanceof Number)
            {
                double val = ((Number)staticVal).doubleValue();
                // Both bounds are inclusive, so 0 and 100 are accepted.
                if (val < 0 || val > 100)
                {
                    throw new IllegalArgumentException("second argument for percentile must be between 0 and 100"); //$NON-NLS-1$
                }
            }
            else
            {
                throw new IllegalArgumentException("aggregate function \""+NAME+"\" requires an int or double as its second argument"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    @Override
    protected CValue getInitialStateImpl()
    {
        // The initial state has count 0, a null percentile and a null list. The list is created on
        // the first accepted value.
        return new CTupleValue(
                    getLocation(),
                    makeStateType(args[0], args[1]),
                    new CValue[]{CValue.literal(0),
                                 args[1].getType().createNullValue(),
                                 CListType.forType(args[0].getType()).createNullValue()});
    }

    @Override
    protected String getIncrExprImpl()
    {
        // {0} is the state, {1} the value, {2} the percentile. A null value or percentile leaves
        // all three fields unchanged. An out-of-range percentile makes the percentile field throw.
        // Otherwise the latest percentile replaces the stored one, and the append throws once the
        // list holds MAX_STATE_SIZE elements.
        return MessageFormat.format(
                  "tuple( " + //$NON-NLS-1$
                  "(if " + CHECK_NULL + " " + //$NON-NLS-1$ //$NON-NLS-2$
                      "then {0}.count " + //$NON-NLS-1$
                      "else if " + CHECK_INVALID_RANGE + " " + //$NON-NLS-1$ //$NON-NLS-2$
                      "then {0}.count " + //$NON-NLS-1$
                      "else {0}.count+1" + //$NON-NLS-1$
                  ") as count, " + //$NON-NLS-1$
                  "(if " + CHECK_NULL + " " + //$NON-NLS-1$ //$NON-NLS-2$
                      "then {0}.percentile " + //$NON-NLS-1$
                      "else if " + CHECK_INVALID_RANGE + " "  + //$NON-NLS-1$ //$NON-NLS-2$
                      "then throw(" + Percentile.INVALID_ARG_MSG + ") " + // bad argument //$NON-NLS-1$ //$NON-NLS-2$
                      "else {2}" + // the correct new percentile val //$NON-NLS-1$
                  ") as percentile, " + //$NON-NLS-1$
                  "(if " + CHECK_NULL + " " + //$NON-NLS-1$ //$NON-NLS-2$
                     "then {0}.elementsList " + //$NON-NLS-1$
                     "else if " + CHECK_INVALID_RANGE + " "  + //$NON-NLS-1$ //$NON-NLS-2$
                     "then {0}.elementsList " + //$NON-NLS-1$
                     "else if isnull({0}.elementsList) " + // create list //$NON-NLS-1$
                     "then list({1}) " + //$NON-NLS-1$
                     "else if length({0}.elementsList) == " + CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE + " then throw("+ getOutOfMemMsg()+") " + //$NON-NLS-1$ //$NON-NLS-2$
                     "else append({0}.elementsList, {1})" + //$NON-NLS-1$
                  ") as elementsList" + //$NON-NLS-1$
                  ")", //$NON-NLS-1$
                  "_state", //$NON-NLS-1$
                  Percentile.FIELD_VAL,
                  Percentile.PERCENT_VAL);
    }

    @Override
    protected String getDecrExprImpl()
    {
        // Null inputs mirror incr and leave the state alone. The count==1 underflow check comes
        // before the range check, so removing the last value always throws underflow. lastindexof
        // removes one copy of an equal value, so duplicates are removed one at a time.
        return MessageFormat.format(
                  "tuple( " + //$NON-NLS-1$
                  // decrement, unless incoming val is null
                  // -- can't decr if arg is "invalid" because then it wasn't incremented to begin with
                  // -- underflow if only one element is left
                  "(if " + Percentile.CHECK_NULL + " " + //$NON-NLS-1$ //$NON-NLS-2$
                      "then {0}.count " + //$NON-NLS-1$
                      "else if ({0}.count==1) " + //$NON-NLS-1$
                          "then _throwunderflow(" + Percentile.UNDERFLOW_MSG + ", {0}.count) " + //$NON-NLS-1$ //$NON-NLS-2$
                      "else if " + Percentile.CHECK_INVALID_RANGE + " " + //$NON-NLS-1$ //$NON-NLS-2$
                          "then throw(" + Percentile.INVALID_ARG_MSG + ") " + //$NON-NLS-1$ //$NON-NLS-2$
                      "else {0}.count-1" + //$NON-NLS-1$
                  ") as count, " + //$NON-NLS-1$
                  // keep percentile
                  "({0}.percentile) as percentile, " + //$NON-NLS-1$
                  // remove elements from list, unless arg is null. can't remove if arg invalid because
                  // then it wasn't incremented originally
                  "(if " + Percentile.CHECK_NULL + " " + //$NON-NLS-1$ //$NON-NLS-2$
                     "then {0}.elementsList " +
                     "else if " + Percentile.CHECK_INVALID_RANGE + " "  +
                     "then {0}.elementsList " +
                     "else if isnull({0}.elementsList) " + // can't remove from a list that doesn't exist //$NON-NLS-1$
                        "then _throwunderflow(" + Percentile.UNDERFLOW_MSG + ", {0}.elementsList) " + //$NON-NLS-1$ //$NON-NLS-2$
                 "else if length({0}.elementsList)==1 " + // can't remove element when only 1 is left           //$NON-NLS-1$
                        "then _throwunderflow(" + Percentile.UNDERFLOW_MSG + ", {0}.elementsList) " + //$NON-NLS-1$ //$NON-NLS-2$
                 "else removeelement({0}.elementsList, lastindexof({0}.elementsList, {1}))" + //$NON-NLS-1$
                  ") as elementsList" + //$NON-NLS-1$
                  ")", //$NON-NLS-1$
                  "_state", //$NON-NLS-1$
                  Percentile.FIELD_VAL,
                  Percentile.PERCENT_VAL);

    }

    //
    // result is the element at index int(count * percentile / 100) - 1 of the sorted list
    //
    @Override
    protected String getResultExprImpl()
    {
        // The list is kept in arrival order and sorted only when the result is computed. Any null
        // field, empty list, zero count, out-of-range percentile or negative index yields null.
        return MessageFormat.format(
                    "if (isnull({0}.count) " + //$NON-NLS-1$
                    "OR isnull({0}.elementsList) " + //$NON-NLS-1$
                    "OR isnull({0}.percentile)) " + //$NON-NLS-1$
                    "then null " + // no state or no percentile //$NON-NLS-1$
                    "else if ({0}.count==0 OR {0}.percentile<0 OR {0}.percentile>100 " + //$NON-NLS-1$
                        "OR length({0}.elementsList)==0) " + // some element is illegal //$NON-NLS-1$
                        "then null "  + //$NON-NLS-1$
                    "else if " + Percentile.INDEX_OF_RESULT + " < 0 " + // index would be out of range //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "then null " + //$NON-NLS-1$
                    "else sort({0}.elementsList, true)" + // sort elements //$NON-NLS-1$
                    "[" + Percentile.INDEX_OF_RESULT + "]" , //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "_state"); //$NON-NLS-1$
    }

    @Override
    protected String getAggStateExprImpl()
    {
        // count ignores null values, and the percentile is the last non-null one. Only the first
        // argument's values are collected.
        return MessageFormat.format(
                  "tuple(int_notnull(count({1})) as count, " + // will never be null //$NON-NLS-1$
                  "lastnonnullval({2}) as percentile, " + //$NON-NLS-1$
                  "aggregatelist({1}) as elementsList" + // will only be null if empty or all nulls -- in which case count has the exact state //$NON-NLS-1$
                  ")", //$NON-NLS-1$
                  "_state", //$NON-NLS-1$
                  Percentile.FIELD_VAL,
                  Percentile.PERCENT_VAL);
    }

    @Override
    protected String getMergeExprImpl()
    {
        // Counts add and lists concatenate. The percentile comes from the first state when it is
        // non-null, otherwise from the second.
        return MessageFormat.format(
                     "tuple(({0}" + //$NON-NLS-1$
                         ".count + {1}" + //$NON-NLS-1$
                         ".count) as count, " + //$NON-NLS-1$
                     // take whichever non-null percentile we have
                     "(if notnull({0}.percentile)" + //$NON-NLS-1$
                         " then {0}.percentile " + //$NON-NLS-1$
                         "else {1}.percentile" + //$NON-NLS-1$
                     ") as percentile, " + //$NON-NLS-1$
                     "(concat({0}" +  //$NON-NLS-1$
                         ".elementsList, {1}" +  //$NON-NLS-1$
                         ".elementsList)) as elementsList" + //$NON-NLS-1$
                     ")", //$NON-NLS-1$
                     "_state1", "_state2"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        assert(children.size() == 2) : children;
        return new Percentile(getLocation(), children.get(0), children.get(1));
    }

}
