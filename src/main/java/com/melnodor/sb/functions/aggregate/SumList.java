/*
 * Element-wise running sum of list values. A single MessageFormat template drives increment,
 * decrement and merge, differing only in the operator and the names substituted. The state has the
 * argument's list type and starts as a null list. The element type used in the template is
 * captured in getInitialStateImpl, so that method must run before any of the expression getters
 * format the template.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class SumList extends BasicAgg {

    public static final String NAME = "sum_list";
    private static final String INCR = "+";
    private static final String DECR = "-";
    /**
     * Set lazily from the list type; it remains null until getInitialStateImpl runs.
     */
    private CType elementType;

    public SumList(Location loc, AggregateExpr list) {
        super(NAME, loc, list, list.getType(), false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        if (elementType == null) {
            elementType = ((CListType) this.getType()).getElementType();
        }
        return this.getType().createNullValue();
    }

    /**
     * {0} and {1} are the two lists, {2} is the element type and {3} is the operator. Quoted '{'
     * and '}' emit literal braces for the lambda body. A null left element is treated as 0, so
     * adding [2,3] to [1,null] gives [3,3].
     */
    private static final String SUM_LIST_EXPR_TMPL =
            "maplist_loose(" + "    function(n1 {2}, n2 {2}) -> {2} '{' "
                    + "        if isnull(n1) then " + "            0 {3} n2"
                    + "        else if isnull(n2) then" + "            n1" + "        else"
                    + "            n1 {3} n2" + "    '}'," + "     {0}," + "    {1} )";

    @Override
    protected String getIncrExprImpl() {
        return MessageFormat.format(SUM_LIST_EXPR_TMPL, "_state", "_arg",
                elementType, INCR);
    }

    @Override
    protected String getDecrExprImpl() {
        // Through the 0 {3} n2 branch, decrementing a null element yields the negated element.
        return MessageFormat.format(SUM_LIST_EXPR_TMPL, "_state", "_arg",
                elementType, DECR);
    }

    @Override
    protected String getAggStateExprImpl() {
        return "sum_list(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        return MessageFormat.format(SUM_LIST_EXPR_TMPL, "_state1", "_state2", elementType, INCR);
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        return new SumList(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

}
