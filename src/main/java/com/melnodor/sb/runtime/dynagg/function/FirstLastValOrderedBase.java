/*
 * Builds expression-language text for aggregates that pick one value by a long ordering id. The
 * state is a list of (id, value) tuples, capped at DEFAULT_CACHE_SIZE entries on increment. The
 * result sorts that list by id, applies the subclass's access function and then takes the value
 * field. getInitialStateImpl must run before the result and merge expressions are built, since
 * buildCompareFunction reads the element schema it sets.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;

/**
 * Base class for first/last value functions over columns where a
 * identifier is used for order.
 * 
 *
 */
@NeedsSubTupleTransform (true)
abstract class FirstLastValOrderedBase extends BasicAgg{ 

    private final static int ID_IDX         = 0;
    private final static int VALUE_IDX         = 1; 
    private final static String ID  = "_arg"; //matches subTupleTransform;
    private final static String VALUE  = "_arg1"; //matches subTupleTransform.
    private Schema stateElementSchema  = null;

    FirstLastValOrderedBase(Location loc, String name, AggregateExpr arg, AggregateExpr id) {
        // Arguments are stored as {id, arg}, which is why ID_IDX is 0 and VALUE_IDX is 1; the
        // result has the value's type.
        super(name,loc,new AggregateExpr[]{id, arg}, arg.getType(), true);
        assert id.getType() == CType.LONG: "invalid ordering identifier type " + id;        
    }

    @Override public boolean canOverflow()
    {
        return true;
    }
    
    @Override
    public int getCacheSize()
    {
        return BasicAgg.DEFAULT_CACHE_SIZE;
    }
    @Override
    protected CValue getInitialStateImpl() {
        stateElementSchema  = new Schema("elementSchema", Arrays.asList(new Schema.Field[] {new Schema.Field(ID, args[ID_IDX].getType().createCompleteDataType()),
                                                                                            new Schema.Field(VALUE, args[VALUE_IDX].getType().createCompleteDataType())}));
        return CListType.forType(CTupleType.forSchema(stateElementSchema)).createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // A row with a null id or value leaves the state unchanged. Otherwise the tuple is
        // appended, and once the list holds DEFAULT_CACHE_SIZE entries the appended list is sorted
        // and trimmed to sublist(getStart(), getEnd()).
        return Msg.format("if isnull({1}) || isnull({2})  then {0} else if isnull({0}) then list(tuple ({1} AS {1}, {2} AS {2}) ) else (if length({0}) < {3} then append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) else {4} )",
                          "_state", ID, VALUE, DEFAULT_CACHE_SIZE, getResizedListExpr());
    }

    @Override
    protected String getDecrExprImpl() {
        // Removal looks for the exact (id, value) tuple; a null or empty state, or a tuple not in
        // it, raises an underflow.
        return Msg.format("if isnull({0}) || length({0}) < 1 || isnull(indexof({0}, tuple({1} AS {1}, {2} AS {2}))) then _throwunderflow(\" underflow \") else removeelement( {0}, indexof({0}, tuple({1} AS {1}, {2} AS {2})) )",
                          "_state", ID, VALUE);
    }

    @Override
    protected String getResultExprImpl() {
        return Msg.format("if isnull({0}) || length({0}) == 0 then null else {2}( sort({0}, {3}) ).{1}",
                          "_state", VALUE, getAccessFunction(), buildCompareFunction());
    }

    @Override
    protected String getAggStateExprImpl() {
        return Msg.format("{2}({0}, {1})", //
                          ID, VALUE, getFunctionName());

    }

    @Override
    protected String getMergeExprImpl() {
        // An empty side yields the other state unchanged; otherwise mergelist combines the two
        // lists using the id comparator.
        return Msg.format("if isnull({0}) || length({0}) == 0 then {1} else if isnull({1}) || length({1}) == 0 then {0} else mergelist(list({0}, {1}), true, {2})",
                          "_state1", "_state2", buildCompareFunction());
    }

    /* -------------- */
    /* --- Helpers -- */
    private final String getResizedListExpr() {
        return Msg.format("sublist(sort(append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) ), {3}, {4})", //
                          "_state", ID, VALUE, getStart(), getEnd());
    }

    private final String buildCompareFunction() {
        String tupleSchema  = stateElementSchema.toHumanString();
        // Orders tuples by ascending id: left id 3 against right id 7 gives -1, and equal ids give
        // 0.
        String func         =  "function (left " + tupleSchema + ", right " // 
                               + tupleSchema       + ") { if left." + ID + " < right." + ID + " then - 1 else if left." + ID + " > right." + ID +" then 1 else 0 }";
        return func;
    }
    protected abstract int getStart();
    protected abstract int getEnd();
    protected abstract String getAccessFunction();
}
