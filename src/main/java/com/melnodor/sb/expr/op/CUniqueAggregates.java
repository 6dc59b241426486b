/*
 * Defines unique and uniquewithcount as aggregates written in the expression language. Base
 * supplies the state type, the initial null state, and the increment, decrement, per-row and merge
 * expressions as source strings over _arg, _state, _state1 and _state2. The two subclasses differ
 * only in their result expression and result type. Every expression edits both lists at the same
 * index, so the count at index i always belongs to the value at index i.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * The aggregates of the distinct values of a column, in the order they were first seen: their
 * state is the tuple of the list of the distinct non-null values and the list of how often each
 * occurs. The second argument, an int literal n, bounds the result to the first n values.
 */
public final class CUniqueAggregates {

    /**
     * These names appear both in the schema built by stateType and inside every generated
     * expression, so the two must agree.
     */
    private static final String VALUES = "values", COUNTS = "counts";

    private CUniqueAggregates() {
    }

    /**
     * The shared state handling; the subclasses give the result.
     */
    private abstract static class Base extends BasicAgg {

        Base(String name, Location loc, AggregateExpr value, AggregateExpr numUnique, CType resultType) {
            super(name, loc, new AggregateExpr[] { value, numUnique }, resultType, true);
        }

        /**
         * The state is a tuple of a list of the value's own type and an int list; uniquewithcount
         * also uses this tuple as its result type.
         */
        static CTupleType stateType(AggregateExpr value) {
            return CTupleType.forSchema(new Schema(null, new Field[] {
                    new Field(VALUES, CListType.forType(value.getType()).createCompleteDataType()),
                    new Field(COUNTS, CompleteDataType.forIntList()) }));
        }

        /** The int literal n; anything else is refused. */
        int numUnique() {
            try {
                // Only a static value of class Integer passes; any other class, or a failed static
                // evaluation, ends in the unchecked exception below.
                Object n = args[1].getStaticValue();
                if (n instanceof Integer) {
                    return (Integer) n;
                }
            } catch (ExprException | EvalException e) {
                // refused below
            }
            throw new IllegalArgumentException(Msg.format(
                    "aggregate function \"{0}\" requires an int literal as its second argument", getFunctionName()));
        }

        @Override
        protected CValue getInitialStateImpl() {
            // Both lists start null rather than empty; the increment and result expressions test
            // for null to tell that no non-null value has been seen yet.
            return new CTupleValue(getLocation(), stateType(args[0]), new CValue[] {
                    CListType.forType(args[0].getType()).createNullValue(),
                    CListType.forType(CType.INT).createNullValue() });
        }

        @Override
        protected String getIncrExprImpl() {
            // Example: with values [a, b] and counts [2, 1], arg b is found at index 1 and counts
            // become [2, 2]; arg c is appended, giving [a, b, c] and [2, 1, 1]; a null arg leaves
            // the state unchanged.
            return Msg.format("if isnull(_arg) then _state "
                    + "else if isnull(_state.{0}) then tuple([_arg] AS {0}, [1] AS {1}) "
                    + "else if contains(_state.{0}, _arg) then tuple(_state.{0} AS {0}, "
                    + "replaceelement(_state.{1}, indexof(_state.{0}, _arg), _state.{1}[indexof(_state.{0}, _arg)] + 1) AS {1}) "
                    + "else tuple(append(_state.{0}, _arg) AS {0}, append(_state.{1}, 1) AS {1})", VALUES, COUNTS);
        }

        @Override
        protected String getDecrExprImpl() {
            // Undoes the increment: with values [a, b] and counts [2, 1], removing b drops index 1
            // from both lists, and removing a lowers its count to 1. A value not in the state
            // underflows, with the function name in the message. Removing the last value leaves
            // empty lists, not null.
            return Msg.format("if isnull(_arg) then _state "
                    + "else if isnull(_state.{0}) or not contains(_state.{0}, _arg) then _throwunderflow(\"no state for {2}\", _state) "
                    + "else if _state.{1}[indexof(_state.{0}, _arg)] == 1 then tuple("
                    + "removeelement(_state.{0}, indexof(_state.{0}, _arg)) AS {0}, "
                    + "removeelement(_state.{1}, indexof(_state.{0}, _arg)) AS {1}) "
                    + "else tuple(_state.{0} AS {0}, "
                    + "replaceelement(_state.{1}, indexof(_state.{0}, _arg), _state.{1}[indexof(_state.{0}, _arg)] - 1) AS {1})",
                    VALUES, COUNTS, getFunctionName());
        }

        /** The state of the one value of a row. */
        @Override
        protected String getAggStateExprImpl() {
            // A single row's state is uniquewithcount of the row's value, so numUnique is
            // validated here as well.
            return UniqueWithCountAgg.NAME + "(_arg, " + numUnique() + ")";
        }

        /** The values of the second state added to the first, in their order, counts summed. */
        @Override
        protected String getMergeExprImpl() {
            String type = args[0].getType().toStringExternal();
            // Folds the zipped value/count pairs of _state2 into _state1, summing the counts of
            // values already present and appending new ones in _state2's order. The quoted braces
            // are literal braces of the merge function's body, and type declares its parameters.
            // Example: [a, b]/[1, 2] merged with [b, c]/[3, 1] gives [a, b, c]/[1, 5, 1].
            return Msg.format("if isnull(_state1.{0}) then _state2 else if isnull(_state2.{0}) then _state1 "
                    + "else if length(_state2.{0}) == 0 then _state1 "
                    + "else foldleft(function merge(acc ({0} list({2}), {1} list(int)), e ({0} {2}, {1} int)) '{' "
                    + "if contains(acc.{0}, e.{0}) then tuple(acc.{0} AS {0}, "
                    + "replaceelement(acc.{1}, indexof(acc.{0}, e.{0}), acc.{1}[indexof(acc.{0}, e.{0})] + e.{1}) AS {1}) "
                    + "else tuple(append(acc.{0}, e.{0}) AS {0}, append(acc.{1}, e.{1}) AS {1}) '}', "
                    + "_state1, zip(_state2))", VALUES, COUNTS, type);
        }

        /** The first n of the state's list, or the whole of a shorter one. */
        String firstN(String list) {
            // The length of the values list also bounds the counts list, since the state keeps
            // both lengths equal; with n = 2 and three values, the first two are kept.
            return "sublist(" + list + ", 0, min(" + numUnique() + ", length(_state." + VALUES + ")))";
        }
    }

    /**
     * unique(value, n): the list of the first n distinct non-null values.
     */
    public static class UniqueAgg extends Base {
        public static final String NAME = "unique";

        public UniqueAgg(Location loc, AggregateExpr value, AggregateExpr numUnique) {
            super(NAME, loc, value, numUnique, CListType.forType(value.getType()));
        }

        @Override
        protected String getResultExprImpl() {
            // A null values list means no non-null value was seen, and it is returned as the null
            // result.
            return "if isnull(_state." + VALUES + ") then _state." + VALUES + " else " + firstN("_state." + VALUES);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new UniqueAgg(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * uniquewithcount(value, n): the first n distinct non-null values with how often each
     * occurs, as the tuple of the lists values and counts.
     */
    public static class UniqueWithCountAgg extends Base {
        public static final String NAME = "uniquewithcount";

        public UniqueWithCountAgg(Location loc, AggregateExpr value, AggregateExpr numUnique) {
            super(NAME, loc, value, numUnique, stateType(value));
        }

        @Override
        protected String getResultExprImpl() {
            // Both lists are cut at the same n, so each count stays paired with its value; a null
            // state is returned whole.
            return "if isnull(_state." + VALUES + ") then _state else tuple(" + firstN("_state." + VALUES) + " AS "
                    + VALUES + ", " + firstN("_state." + COUNTS) + " AS " + COUNTS + ")";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new UniqueWithCountAgg(getLocation(), children.get(0), children.get(1));
        }
    }
}
