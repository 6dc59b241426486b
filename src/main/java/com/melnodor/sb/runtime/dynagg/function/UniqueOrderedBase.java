/*
 * Supplies the shared state layout and expression strings for ordered unique-value aggregates that
 * keep, for each distinct value, a count and a list of long ordering values. The state is a tuple
 * of three index-aligned lists: values, counts and seqNums. The increment expression appends or
 * updates an entry. The decrement expression lowers a count or removes the entry, raising errors
 * through _throwunderflow and _hasCacheOverflowed. The merge expression sorts two states by first
 * ordering value and folds them together. Subclasses supply only the result expression, and the
 * cache size is the requested number of unique values plus DEFAULT_CACHE_SIZE.
 */
package com.melnodor.sb.runtime.dynagg.function;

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

abstract class UniqueOrderedBase extends BasicAgg {
    /**
     * Named flags for getIncrDecrCountsExpr so its calls read as increment or decrement.
     */
    private static final boolean _INCR = true, _DECR = false;
    /**
     * The message templates keep their own double quotes so the formatted text lands in generated
     * expressions as a string literal. The brackets are passed in as format arguments because
     * literal braces in a template would be read as placeholders.
     */
    private static final String _OPEN_BRACKET = "{", _CLOSE_BRACKET = "}", _TOO_FEW_VALUES = "\"less than numuniq ({0}) elements for {1}\"",
            _NO_STATE = "\"no state for {0}\"", _ILLEGAL_ARG = "aggregate function \"{0}\" requires an int literal as its second argument";

    /**
     * The three lists are parallel: index i of values, counts and seqNums all describe the same
     * distinct value.
     */
    protected static final String STATE_VALUES_FIELD = "values";
    protected static final String STATE_COUNTS_FIELD = "counts";
    protected static final String STATE_ORDERING_FIELD = "seqNums";

    /**
     * Read from the second argument, which must be an int literal. totalCacheSize adds
     * DEFAULT_CACHE_SIZE to it and bounds the values list in the increment expression.
     */
    private final int numberUniqueValues; //number of unique elements in this function
    private final int totalCacheSize; //the total cache size for this function
    /**
     * External type name of the element argument, spliced into the merge expression's function
     * signature and its emptylist call.
     */
    private final String argType;
    private final String illegalArgMsg, underflowNoStateMsg, underflowBelowNMsg;


    /**
     * Returns the type of the state for this function
     * @return the CTupleType for this types' state
     */
    protected static CTupleType makeStateType(AggregateExpr type) {
        CompleteDataType listType = makeListType(type).createCompleteDataType();
        Field values = new Field(STATE_VALUES_FIELD, listType);
        Field counts = new Field(STATE_COUNTS_FIELD, CompleteDataType.forIntList());
        // seqNums is a list of long lists, holding one ordering list per distinct value.
        Field ordering = new Field(STATE_ORDERING_FIELD, CompleteDataType.forList(CompleteDataType.forLongList()));
        return CTupleType.forSchema(new Schema(null, new Field[] {values, counts, ordering}));
    }

    protected static CType makeListType(AggregateExpr toType) {
        return CListType.forType(toType.getType());
    }

    /**
     * Constructor
     * @param functionName function name
     * @param elementType the stream arg to evaluate over
     * @param values the number of unique values, which must be an int literal
     * @param id the ordering value
     */
    protected UniqueOrderedBase(String functionName, Location loc, AggregateExpr elementType, AggregateExpr values, AggregateExpr id, CType returnType) {
        // Arguments are stored in the order element, numuniq, ordering, so args[0], args[1] and
        // args[2] refer to them below.
        super(functionName, loc, new AggregateExpr[] {elementType, values, id}, returnType, true);

        illegalArgMsg = Msg.format(_ILLEGAL_ARG, getFunctionName());

        // getStaticValue must yield an Integer. A non-int literal, a non-constant expression or an
        // evaluation failure all end in the same IllegalArgumentException.
        try {
            Object val = args[1].getStaticValue();
            if (val instanceof Integer) {
                numberUniqueValues = (Integer) val;
                totalCacheSize = numberUniqueValues + DEFAULT_CACHE_SIZE;
            } else throw new IllegalArgumentException(illegalArgMsg);
        }
        catch (ExprException | EvalException e) {
            throw new IllegalArgumentException(illegalArgMsg);
        }

        // Built after the literal is read because the below-N message embeds numberUniqueValues.
        underflowBelowNMsg = Msg.format(_TOO_FEW_VALUES, numberUniqueValues, getFunctionName());
        underflowNoStateMsg = Msg.format(_NO_STATE, getFunctionName());

        argType = elementType.getType().toStringExternal();
    }

    int getNumUniqueValues() {
        return numberUniqueValues;
    }

    @Override
    public CValue getInitialState() {
        // Starts with all three lists null, which the increment and decrement expressions detect
        // through isnull on the values field.
        return new CTupleValue(getLocation(), makeStateType(args[0]),
                new CValue[]{makeListType(args[0]).createNullValue(), CListType.forType(CType.INT).createNullValue(), CListType.forType(CListType.LONG_LIST).createNullValue()});
    }

    @Override
    public boolean canOverflow() {
        // Declares the state as bounded, with getCacheSize giving the bound.
        return true;
    }

    @Override
    public int getCacheSize() {
        return totalCacheSize;
    }

    private static String getCountsValAtIndex() {
        // Placeholders are left unformatted: the returned text is concatenated into templates that
        // getIncrExpr and getDecrExpr format, where {0} is the incoming element and {2} the state.
        return "{2}." + STATE_COUNTS_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})]";
    }

    /**
     * Returns the stringified expression that increments or decrements the count of the incoming value.
     * @param isIncr true for incr, false for decr
     * @return the stringified expression
     */
    private static String getIncrDecrCountsExpr(boolean isIncr) {
        String op = isIncr ? "+" : "-";
        // Rebuilds counts with the incoming value's entry shifted by one. With values [a,b] and
        // counts [2,1], an increment of b gives [2,2] and a decrement of a gives [1,1].
        return "replaceelement({2}." + STATE_COUNTS_FIELD + ", indexof({2}." + STATE_VALUES_FIELD + ", {0}), "
                + getCountsValAtIndex() + op + " 1) AS " + STATE_COUNTS_FIELD;
    }

    private Schema getZippedSchema() {
        // Schema of one element of zip(values, counts, seqNums): a single value, its count and its
        // ordering list, used to type the compare function's parameters.
        return new Schema(null, new Field[] {
                new Field(STATE_VALUES_FIELD, args[0].getType().createCompleteDataType()),
                new Field(STATE_COUNTS_FIELD, CompleteDataType.forInt()),
                new Field(STATE_ORDERING_FIELD, CompleteDataType.forLongList())});
    }

    @Override
    public String getIncrExpr() {
        // Placeholders are {0} the incoming element, {1} numuniq, {2} the state, {3} the ordering
        // value, and {4} DEFAULT_CACHE_SIZE, the cap on each value's ordering list. A null element
        // leaves the state unchanged, and a null state starts one-entry lists. Once values holds
        // getCacheSize() entries, the lists are only trimmed to that size and the element is not
        // recorded. A known value gets its count raised and, for a non-null ordering value, its
        // ordering list merged with it while shorter than the cap, or trimmed to the cap
        // otherwise. A new value is appended with count 1.
        return Msg.format("if isnull({0}) then {2} else if isnull({2}." + STATE_VALUES_FIELD + ") then " + //{0} is the incoming element, {2} is the current state, {3} is the ordering value
                        " if isnull({3}) then tuple([{0}] AS " + STATE_VALUES_FIELD + ", [1] AS " + STATE_COUNTS_FIELD + ", [emptylist(long())] AS " + STATE_ORDERING_FIELD + ") "
                        + "else tuple([{0}] AS " + STATE_VALUES_FIELD + ", [1] AS " + STATE_COUNTS_FIELD + ", [[{3}]] AS " + STATE_ORDERING_FIELD + ") "
                        + "else if length({2}." + STATE_VALUES_FIELD + ") >= " + getCacheSize() + " then " +
                        "tuple(sublist({2}." + STATE_VALUES_FIELD + ", 0, " + getCacheSize() + ") AS " + STATE_VALUES_FIELD + ", " +
                        "sublist({2}." + STATE_COUNTS_FIELD + ", 0, " + totalCacheSize + ") AS " + STATE_COUNTS_FIELD + ", " +
                        "sublist({2}." + STATE_ORDERING_FIELD + ", 0, " + totalCacheSize + ") AS " + STATE_ORDERING_FIELD + ") "
                        +"else if contains({2}." + STATE_VALUES_FIELD + ", {0}) then "
                        +" if isnull({3}) then "
                        +"tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " + getIncrDecrCountsExpr(_INCR) + ", {2}." + STATE_ORDERING_FIELD + " as " + STATE_ORDERING_FIELD + ") "
                        +" else if length({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})]) < {4} then "
                        +"tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " + getIncrDecrCountsExpr(_INCR) + ", replaceelement({2}." + STATE_ORDERING_FIELD + ", "
                        +"indexof({2}." + STATE_VALUES_FIELD + ", {0}), mergelist(list({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], [{3}]), true)) AS " + STATE_ORDERING_FIELD + ") "
                        +"else "
                        +"tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " + getIncrDecrCountsExpr(_INCR) + ", replaceelement({2}." + STATE_ORDERING_FIELD + ", "
                        +"indexof({2}." + STATE_VALUES_FIELD + ", {0}), sublist({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], 0, {4})) "
                        +" AS " + STATE_ORDERING_FIELD + ") " +
                        "else if isnull({3}) then tuple(append({2}." + STATE_VALUES_FIELD + ", {0}) AS " + STATE_VALUES_FIELD + ", append({2}." + STATE_COUNTS_FIELD + ", 1) AS " + STATE_COUNTS_FIELD + ", append({2}." + STATE_ORDERING_FIELD + ", emptylist(long())) AS " + STATE_ORDERING_FIELD + ") "
                        + "else tuple(append({2}." + STATE_VALUES_FIELD + ", {0}) AS " + STATE_VALUES_FIELD + ", append({2}." + STATE_COUNTS_FIELD + ", 1) AS " + STATE_COUNTS_FIELD
                        + ", append({2}." + STATE_ORDERING_FIELD + ", [{3}]) AS " + STATE_ORDERING_FIELD + ")",
                "_arg", "_arg1", "_state", "_arg2", DEFAULT_CACHE_SIZE);
    }

    private static String getRemoveStateEltExpr(String fieldName) {
        // Removes the incoming value's position from the named field. Applying it to all three
        // fields keeps the parallel lists aligned.
        return "removeelement({2}." + fieldName + ", indexof({2}." + STATE_VALUES_FIELD + ",{0})) AS " + fieldName;
    }

    @Override
    public String getDecrExpr() {
        // {4} names the underflow-throwing function and {5} the overflow check. A null element
        // leaves the state unchanged, while a missing state or a value not in the state raises the
        // no-state underflow. At count 1 the entry is removed from all three lists, unless the
        // cache has overflowed and values has exactly numuniq entries (below-N error) or only this
        // entry (no-state error). Otherwise the count drops by one and the ordering value is
        // removed when found. For example, counts [1,2] and seqNums [[4],[5,6]] become [1,1] and
        // [[4],[5]] on decrementing the second value with ordering 6.
        return Msg.format(" if isnull({0}) then {2} " + //start with null check for incoming element
                        "else if isnull({2}." + STATE_VALUES_FIELD + ") or isnull({2}." + STATE_COUNTS_FIELD + ") then " + "{4}(" + underflowNoStateMsg + ", {2}) " + //error if there is no state
                        "else if contains({2}." + STATE_VALUES_FIELD + ", {0}) then " + //if it's in there...
                        " if " + getCountsValAtIndex() + " == 1 " + //check if it's the last one for this value in the state -- do some error checking if so
                        "then "
                        + "         if length({2}." + STATE_VALUES_FIELD + ") == " + numberUniqueValues + "&& {5}() " + //and check if there were less than N elements seen and the cache has overflowed
                        "then " + "{4}(" + underflowBelowNMsg + ", {2}) "
                        + "        else if length({2}." + STATE_VALUES_FIELD + ") == 1 && {5}() " + //error if there were no elements left after removing the last one and the cache has overflowed
                        "then " + "{4}(" + underflowNoStateMsg + ", {2}) "
                        + "        else tuple(" + getRemoveStateEltExpr(STATE_VALUES_FIELD) + ", " + getRemoveStateEltExpr(STATE_COUNTS_FIELD) + ", " + getRemoveStateEltExpr(STATE_ORDERING_FIELD) + ") "
                        + "     else " +
                        "if notnull(" + //when we're not removing the last count, remove the decremented ordering value from that value's ordering list if it is present
                        "indexof({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], {3})) " +
                        "then tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " + getIncrDecrCountsExpr(_DECR) + ", " +
                        "replaceelement({2}." + STATE_ORDERING_FIELD + ", indexof({2}." + STATE_VALUES_FIELD + ", {0}), " +
                        "removeelement({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], " +
                        "indexof({2}." + STATE_ORDERING_FIELD + "[indexof({2}." + STATE_VALUES_FIELD + ", {0})], {3}))) " +
                        "AS " + STATE_ORDERING_FIELD + ") "
                        + "    else tuple({2}." + STATE_VALUES_FIELD + " AS " + STATE_VALUES_FIELD + ", " + getIncrDecrCountsExpr(_DECR) + ", {2}." + STATE_ORDERING_FIELD + " AS " + STATE_ORDERING_FIELD + ") "
                        + "else {4}(" + underflowNoStateMsg + ", {2})", "_arg", "_arg1", "_state", "_arg2", "_throwunderflow", "_hasCacheOverflowed", STATE_VALUES_FIELD, STATE_COUNTS_FIELD, STATE_ORDERING_FIELD);
    }

    @Override
    public String getResultExpr() {
        // Delegates to the subclass so each ordered variant computes its own result over the
        // shared state.
        return getResExpr();
    }

    /**
     * Returns the stringified result expression for the given function
     * @return the stringified expression of this agg type applied to the state
     */
    protected abstract String getResExpr();

    @Override
    public String getAggStateExpr() {
        // Rebuilds the state through a call to UniqueWithCountOrdered with the same numuniq
        // literal, {0} being the element and {1} the ordering argument.
        return Msg.format(UniqueWithCountOrdered.NAME + "({0},"+getNumUniqueValues()+", {1})", "_arg", "_arg2");
    }

    @Override
    public String getMergeExpr() {
        // {0} and {1} are the two states, and a state with a null or empty values or counts list
        // yields the other unchanged. Otherwise both are concatenated, zipped into per-value
        // tuples, sorted with the compare function, and folded from an empty state. A value
        // already present gets its counts summed and its ordering lists merged, while a new one is
        // appended. For example, [a] with count 1 and [a] with count 2 fold to [a] with count 3.
        return Msg.format("if isnull({0}."+STATE_VALUES_FIELD+") or isnull({0}."+STATE_COUNTS_FIELD+") then {1} " +
                        "else if isnull({1}."+STATE_VALUES_FIELD+") or isnull({1}."+STATE_COUNTS_FIELD+") then {0} " +
                        "else if length({0}."+STATE_VALUES_FIELD+")==0 or length({0}."+STATE_COUNTS_FIELD+")==0 then {1} " +
                        "else if length({1}."+STATE_VALUES_FIELD+")==0 or length({1}."+STATE_COUNTS_FIELD+")==0 then {0} " +
                        "else  foldleft(" +
                        "function aggVals(t0 ("+STATE_VALUES_FIELD+" list("+argType+"), "+STATE_COUNTS_FIELD+" list(int), "+STATE_ORDERING_FIELD+" list(list(long))), " +
                        "t1 ("+STATE_VALUES_FIELD+" "+argType+", "+STATE_COUNTS_FIELD+" int, "+STATE_ORDERING_FIELD+" list(long))) {2}" +
                        "if (t1."+STATE_VALUES_FIELD+" in t0."+STATE_VALUES_FIELD+") then " +
                        "tuple(t0."+STATE_VALUES_FIELD+" as "+STATE_VALUES_FIELD+", " +
                        "replaceelement(t0."+STATE_COUNTS_FIELD+", indexof(t0."+STATE_VALUES_FIELD+", t1."+STATE_VALUES_FIELD+"), t0."+STATE_COUNTS_FIELD+"[indexof(t0."+STATE_VALUES_FIELD+", t1."+STATE_VALUES_FIELD+")]+t1."+STATE_COUNTS_FIELD+") as "+STATE_COUNTS_FIELD+", " +
                        "replaceelement(t0."+STATE_ORDERING_FIELD+", indexof(t0."+STATE_VALUES_FIELD+", t1."+STATE_VALUES_FIELD+"), mergelist(list(t0."+STATE_ORDERING_FIELD+"[indexof(t0."+STATE_VALUES_FIELD+", t1."+STATE_VALUES_FIELD+")], t1."+STATE_ORDERING_FIELD+"), true)) as "+STATE_ORDERING_FIELD+") " +
                        "else tuple(append(t0."+STATE_VALUES_FIELD+", t1."+STATE_VALUES_FIELD+") AS "+STATE_VALUES_FIELD+", " +
                        "append(t0."+STATE_COUNTS_FIELD+", t1."+STATE_COUNTS_FIELD+") AS "+STATE_COUNTS_FIELD+", " +
                        "append(t0."+STATE_ORDERING_FIELD+", t1."+STATE_ORDERING_FIELD+") AS "+STATE_ORDERING_FIELD+"){3}, " +
                        "tuple(emptylist("+argType+"()) AS "+STATE_VALUES_FIELD+", emptylist(int()) AS "+STATE_COUNTS_FIELD+", emptylist(emptylist(long())) AS "+STATE_ORDERING_FIELD+"), " +
                        "sort(zip(tuple(concat({0}."+STATE_VALUES_FIELD+", {1}."+STATE_VALUES_FIELD+") AS "+STATE_VALUES_FIELD+", " +
                        "concat({0}."+STATE_COUNTS_FIELD+", {1}."+STATE_COUNTS_FIELD+") AS "+STATE_COUNTS_FIELD+", " +
                        "concat({0}."+STATE_ORDERING_FIELD+", {1}."+STATE_ORDERING_FIELD+") AS "+STATE_ORDERING_FIELD+")), true, {4}))",
                "_state1", "_state2", _OPEN_BRACKET, _CLOSE_BRACKET, buildCompareFunction());
    }

    private String buildCompareFunction() {
        // The zipped schema in text form types both parameters of the comparison.
        String tupleSchema = getZippedSchema().toHumanString();
        // Orders tuples by the first entry of their ordering lists, ascending, with an empty left
        // list placed after the right. Left [3] against right [5] gives -1, and left [] gives 1
        // whatever the right holds.
        String func = "function (left " + tupleSchema + ", right " + tupleSchema + ") { " +
                "if length(left." + STATE_ORDERING_FIELD + ") == 0 then 1 " +
                "else if length(right." + STATE_ORDERING_FIELD + ") == 0 then -1 " +
                "else if left." + STATE_ORDERING_FIELD + "[0] < right." + STATE_ORDERING_FIELD + "[0] then - 1 " +
                "else if left." + STATE_ORDERING_FIELD + "[0] > right." + STATE_ORDERING_FIELD + "[0] then 1 else 0 }";
        return func;
    }

    @Override
    public AggregateExpr getExpr() {
        return this;
    }

    @Override
    protected CValue getInitialStateImpl() {
        // Each public getter above is overridden directly and none of them calls these hooks, so
        // they return null.
        return null;
    }

    @Override
    protected String getIncrExprImpl() {
        return null;
    }

    @Override
    protected String getDecrExprImpl() {
        return null;
    }

    @Override
    protected String getResultExprImpl() {
        return null;
    }

    @Override
    protected String getAggStateExprImpl() {
        return null;
    }

    @Override
    protected String getMergeExprImpl() {
        return null;
    }
}
