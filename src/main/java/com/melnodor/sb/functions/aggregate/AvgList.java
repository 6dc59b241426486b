/*
 * Defines a position-by-position average over incoming lists as a BasicAgg whose state holds two
 * lists: per-position sums and per-position counts of non-null elements. The incr and decr strings
 * share one template that differs only in the operator sign. The result divides each sum by its
 * count, and merge adds two states position by position. The state types are worked out lazily
 * from the argument's list type, because the superclass constructor asks for them before this
 * class's constructor body can run.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * <p>Arithmetic mean list aggregate. The incoming type must be a list
 * of types that have addition operators defined. For example, input 
 * lists "[1, 2, 3, 4], [2, 3]" returns a list: "[1.5, 2.5, 3, 4]".
 */
public class AvgList extends BasicAgg {
    public static final String NAME = "avg_list";

    /* Template for the incr and decr expressions, filled in with
     * <code>MessageFormat</code>:
     * <ol><li><code>{0}</code> is the name of the internal state
     * variable (<code>_state</code>).</li>
     * <li><code>{1}</code> is the name of the input argument
     * (<code>_arg</code>).</li>
     * <li><code>{2}</code> is the element sum type.</li>
     * <li><code>{3}</code> is the operator sign.</li></ol>
     */
    private static final String AVG_LIST_EXPR_TMPL = 
        "tuple( " 
            + "    ( "
            + "    maplist_loose( "
            + "        function(n1 {2}, n2 {2}) -> {2} '{' "
            + "            if isnull(n1) then "
            + "                0 {3} n2 "
            + "            else if isnull(n2) then "
            + "                n1 "
            + "            else "
            + "                n1 {3} n2 "
            + "        '}', "
            + "        {0}.sum, "
            + "        {1} "
            + "    ) "
            + "   ) as sum, "
            + "   ( "
            + "    maplist_loose( "
            + "        function(s1 int, n {2}) -> int '{' "
            + "            if isnull(n) then "
            + "                s1 "
            + "            else if isnull(s1) then "
            + "                0 {3} 1 "
            + "            else "
            + "                s1 {3} 1 "
            + "        '}', "
            + "        {0}.count, "
            + "        {1} "
            + "    ) "
            + "   )"
            + " as count)";

    // Below we fill in the substitute parameters descriptive of
    // our operation -- we can do incr and decr (invert it)
    private static final String INCR = "+";
    private static final String DECR = "-";

    /**
     * Sum list type, null until getInitialStateImpl fills it. It must stay without an initializer:
     * one would run after the superclass constructor and wipe the value set during it.
     */
    private CListType stateSumType;

    public AvgList(Location loc, 
            AggregateExpr arg) {
        // makeType is static, so it can run inside the call to super before any instance field is
        // set.
        super(NAME, loc, arg, makeType(arg), false);
    }

    // we might return a modified form of my input type
    private static CListType makeType(AggregateExpr arg) { 
        // int and long elements are averaged as double, other
        // element types are kept
        CType type = getRetElementType(arg);
        if (type.equals(CType.INT) || type.equals(CType.LONG))
            type = CType.DOUBLE;
        return CListType.forType(type);
    }

    /**
     * Casts without a check, so the argument must have a list type.
     */
    private static CType getRetElementType (AggregateExpr arg) {
        // extract the element type of the list argument
        CListType lType = (CListType)arg.getType();
        return lType.getElementType();
    }

    /**
     * Count is a list of int, with one counter per element position.
     */
    private static CTupleType makeStateType(CType stateSumType) {
        CompleteDataType sumType = stateSumType.createCompleteDataType();
        Schema.Field sumField = new Schema.Field("sum", sumType);
        Schema.Field countField = 
            new Schema.Field("count", 
                    CListType.forType(CType.INT).createCompleteDataType());
        return CTupleType.forSchema(new Schema(null, 
                new Schema.Field[] { sumField, countField }));
    }

    @Override
    protected CValue getInitialStateImpl() {
        // Must set stateSumType here. BasicAgg calls this hook first and then the incr, decr,
        // result and merge hooks, which all read its element type.
        if (stateSumType == null)  // computed lazily: this is called
            // from the superclass constructor
            stateSumType = makeType(args[0]);
        return new CTupleValue(getLocation(),
                makeStateType(stateSumType),
                new CValue[] { 
                    stateSumType.createNullValue(),
                    CListType.forType(CType.INT).createNullValue()});
    }

    @Override
    protected String getIncrExprImpl() {
        // With sums [1, 2], counts [1, 1] and input [2, null], incr gives sums [3, 2] and counts
        // [2, 1]. A null state entry starts from 0 + n2, and its count from 0 + 1.
        return MessageFormat.format(AVG_LIST_EXPR_TMPL, "_state", "_arg",
                stateSumType.getElementType(), INCR);
    }

    @Override
    protected String getDecrExprImpl() {
        // Same template with the minus sign, so removing [2, null] from sums [3, 2] and counts [2,
        // 1] restores [1, 2] and [1, 1].
        return MessageFormat.format(AVG_LIST_EXPR_TMPL, "_state", "_arg",
                stateSumType.getElementType(), DECR);
    }

    @Override
    protected String getResultExprImpl() {

        // Divides each sum by the count at the same position and gives null where a count is 0.
        // Sums [3, 5, 3, 4] with counts [2, 2, 1, 1] give the class example [1.5, 2.5, 3, 4].
        return MessageFormat.format("if isnull({0}.sum) then "
                + "    null else if isnull({0}.count) then "
                + "   null else "
                + "    maplist(" + 
                "        function(n1 {1}, n2 int) '{'" + 
                "            if n2 == 0 then" + 
                "                null" + 
                "            else" + 
                "                n1 / n2" + 
                "        '}'," + 
                "        {0}.sum," + 
                "        {0}.count" + 
                "    )"
                , "_state",
                stateSumType.getElementType());
    }

    @Override
    protected String getAggStateExprImpl() {
        // Builds a state from a whole batch with the sum_list and count_list aggregates, in the
        // same (sum, count) layout as the incremental state.
        String aggStateTmpl = 
            "tuple(sum_list({1}) as sum, "
            + "count_list({1}) as count) ";
        return MessageFormat.format(aggStateTmpl, "_state", "_arg", INCR);
    }

    @Override
    protected String getMergeExprImpl() {
        // Adds sums and counts position by position. A null entry on one side takes the other
        // side's value, so merging counts [2, 1] with [1, null] gives [3, 1].
        String mergeTmpl = 
            "tuple( " +
              "   (maplist_loose( " 
           +  "       function(s1 {2}, s2 {2}) '{' " 
           +  "           if isnull(s1) then " 
           +  "                s2 " 
           +  "            else if isnull(s2) then " 
           +  "               s1 " 
           +  "            else " 
           +  "                s1 + s2 " 
           +  "       '}', " 
           +  "        {0}.sum, "
           +  "       {1}.sum)) as sum, "  
           
           +  "    (maplist_loose( " 
           +  "       function(c1 int, c2 int) '{' " 
           +  "           if isnull(c1) then " 
           +  "                c2 " 
           +  "            else if isnull(c2) then " 
           +  "                c1 " 
           +  "            else " 
           +  "                c1 + c2 " 
           +  "        '}', " 
           +  "       {0}.count, "
           +  "       {1}.count)) as count)";     
        
        return MessageFormat.format(mergeTmpl, "_state1", "_state2",
                stateSumType.getElementType());
    }

    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        return new AvgList(getLocation(),
                children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
