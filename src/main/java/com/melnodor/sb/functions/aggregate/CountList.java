/*
 * Counts, position by position, the non-null elements of a list-valued argument, giving a list of
 * int counts as the result. Increment and decrement are expression templates that apply
 * maplist_loose across the state list and the argument list, adding or subtracting one wherever
 * the argument element is non-null. Merge adds two partial count lists position by position.
 * getInitialStateImpl records the argument's element type, which the increment and decrement
 * templates read, so it must run before either is built.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

/** The "count_list" aggregate function.
 */
public class CountList extends CountBase {
    public final static String NAME = "count_list";
    private static final String INCR = "+";
    private static final String DECR = "-";   
    
    /**
     * Element type of the list argument, set only in getInitialStateImpl and written into the
     * lambda's parameter type.
     */
    private CType elementType;
    
	public CountList(Location loc, AggregateExpr arg) {
	    super(NAME, loc, arg, CListType.forType(CType.INT));
	}

	@Override
	protected AggregateExpr createInstance(Location loc, AggregateExpr expr) {
	    return new CountList(loc, expr);
	}

    @Override
    protected CValue getInitialStateImpl() {
        assert args.length == 1;
        // Expects exactly one list-typed argument; any other argument type makes this cast throw
        // ClassCastException.
        elementType = ((CListType)args[0].getType()).getElementType();
        return CListType.forType(CType.INT).createNullValue();
    }

    /**
     * Uses maplist_loose to apply the increment or decrement to each
     * element of the state list; null elements of the argument leave
     * the corresponding count unchanged.
     */
    private static final String EXPR_TMPL =
        "maplist_loose(" + 
        "    function(c int, v {2}) -> int '{'" + 
        "        if isnull(v) then " +
        "            c " + 
        "        else if isnull(c) then" +
        "            0 {3} 1 " +
        "        else " + 
        "            c {3} 1 " +
        "    '}',"+
        "    {0}," +
        "    {1})";


    @Override
    protected String getIncrExprImpl() {
        // Arguments fill {0} with the state list, {1} with the argument list, {2} with the element
        // type and {3} with the operator; the quoted braces stay literal, so the lambda body is
        // not read as a placeholder. Example: state [2, null] with argument [x, null] gives [3,
        // null] on increment.
        return MessageFormat.format(EXPR_TMPL, 
                                    STATE, ARG, elementType, INCR);
    }

    @Override
    protected String getDecrExprImpl() {
        return MessageFormat.format(EXPR_TMPL,
                                    STATE, ARG, elementType, DECR);
    }
    
    @Override
    protected String getMergeExprImpl() {
        // Null-tolerant sum: merging [2, null] with [1, 4] gives [3, 4].
        String mergeExprTmpl =
            "maplist_loose(" + 
            "    function(s1 int, s2 int) -> int '{'" + 
            "        if isnull(s1) then " +
            "            s2 " + 
            "        else if isnull(s2) then " + 
            "            s1 " +
            "        else " + 
            "            s1 + s2 " +
            "    '}',"+
            "    {0}," +
            "    {1})";
        
        return MessageFormat.format(mergeExprTmpl, STATE1, STATE2);
    }
    
    @Override
    protected String getAggStateExprImpl() {
        return MessageFormat.format("count_list({0})", ARG);
    }
}
