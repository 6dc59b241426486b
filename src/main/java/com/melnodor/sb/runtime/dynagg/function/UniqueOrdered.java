/*
 * Builds the result expression of unique_ordered as expression-language text: it zips the state
 * into one tuple per value, sorts the tuples with an inline comparator, and keeps the values of
 * the first n.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * unique_ordered(value, n, id): the list of the first n distinct non-null values of the window,
 * in the order of the smallest long id each occurs with (values seen only without an id come
 * last).
 */
public class UniqueOrdered extends UniqueOrderedBase {

    public static final String NAME = "unique_ordered";

    public UniqueOrdered(Location loc, AggregateExpr value, AggregateExpr numUnique, AggregateExpr id) {
        super(NAME, loc, value, numUnique, id, makeListType(value));
    }

    /**
     * The state zipped into one (value, count, ids) tuple per value, sorted by the first id, and
     * the values of the first n of them.
     */
    @Override
    protected String getResExpr() {
        // The tuple type of one zipped element, written as schema text so the function literals
        // can declare their parameters with it; its value field takes the first argument's type.
        String element = new Schema(null, new Field[] {
                new Field(STATE_VALUES_FIELD, args[0].getType().createCompleteDataType()),
                new Field(STATE_COUNTS_FIELD, CompleteDataType.forInt()),
                new Field(STATE_ORDERING_FIELD, CompleteDataType.forLongList()) }).toHumanString();
        String ids = "." + STATE_ORDERING_FIELD;
        // An element without ids sorts after any element with ids; otherwise the first entries of
        // the id lists decide, so ids [5] and [2] put the [2] value first.
        String compare = "function (left " + element + ", right " + element + ") { "
                + "if length(left" + ids + ") == 0 then 1 "
                + "else if length(right" + ids + ") == 0 then -1 "
                + "else if left" + ids + "[0] < right" + ids + "[0] then -1 "
                + "else if left" + ids + "[0] > right" + ids + "[0] then 1 else 0 }";
        String values = "_state." + STATE_VALUES_FIELD;
        // A null or empty value list is returned as it is; with values x, y, z, id lists [5], [2],
        // [] and n = 2, the result is [y, x].
        return "if isnull(" + values + ") or length(" + values + ") == 0 then " + values
                + " else sublist(maplist(function (e " + element + ") { e." + STATE_VALUES_FIELD + " }, "
                + "sort(zip(_state), true, " + compare + ")), 0, min(" + getNumUniqueValues() + ", length(" + values + ")))";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Children keep the constructor's own order (value, n, id), so no swap is needed.
        return new UniqueOrdered(getLocation(), children.get(0), children.get(1), children.get(2));
    }
}
