/*
 * Implements min, max, withmin and withmax as aggregates whose steps are expression strings over
 * the variables _state, _arg, _arg1, _state1 and _state2, rather than generated code. The state is
 * a sorted list capped at DEFAULT_CACHE_SIZE entries, and the element at its end is the current
 * result. For withmin and withmax each element is a tuple of the compared value and the returned
 * value. The four singletons differ only in argument count, sort direction, element expression,
 * result suffix and list type, and the shared WithAgg reads these through the enclosing operator.
 * WithAgg overrides the public expression getters directly, while its Impl variants throw or
 * return null.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

public abstract class CAggMinMaxOp extends COp {

    // The arg and arg1 used in the WITH_M_STATE_TUPLE string should match the names
    // of the children of the WithAgg parser-expr.
    private static final String WITH_M_STATE_TUPLE =
        "tuple(_arg as _maxseen, _arg1 as _maxvalue)";

    /**
     * Field names of the state tuple; they must agree with WITH_M_STATE_TUPLE and with the schema
     * built in getListType.
     */
    private static final String WITH_M_MAX_SEEN_FIELD = "_maxseen";

    private static final String WITH_M_MAX_VALUE_FIELD = "_maxvalue";

    /**
     * Evaluates to "._maxvalue"; appended after the chosen tuple, it selects the returned value
     * rather than the compared one.
     */
    private static final String WITH_M_RESULT_LOOKUP_EXPR = "." + WITH_M_MAX_VALUE_FIELD;

    @NeedsSubTupleTransform(true)
    private class WithAgg extends BasicAgg {
        public WithAgg(String functionName,
                       Location loc,
                       AggregateExpr[] args) {
            // The result type is that of the second argument for two arguments, or of the only
            // argument otherwise. For withmax(a, b) the aggregate returns the type of b.
            super(functionName, loc, args,
                  args.length == 2
                  ? args[1].getType()
                  : args[0].getType(),
                  (CValue)null, (String)null, (String)null, (String)null,
                  true);
            assert (args.length == 1  ||  args.length == 2);
        }

        @Override
        public boolean isPurelyFunctional() { return true; }
        @Override
        public boolean canOverflow() { return true; }
        @Override
        public int getCacheSize() { return DEFAULT_CACHE_SIZE; }

        @Override
        public AggregateExpr createSubTupleExpr(Schema.Field field) {
            // Cloning keeps the replacement of args[1] from touching this aggregate's own
            // children.
            AggregateExpr[] args = getChildrenArray().clone();
            // For withmin/withmax only the value argument is transformed; the compared argument
            // at index 0 is kept as-is.
            if (args.length == 2) {
                // withmin/withmax: transform the value argument
                args[1] = args[1].createSubTupleExpr(field);
            } else {
                // min/max compare whole tuples, so the field is taken from the result
                return super.createSubTupleExpr(field);
            }
            return new WithAgg(getFunctionName(),
                               getLocation(), args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            return new WithAgg(getFunctionName(), getLocation(),
                               children.toArray(new AggregateExpr[children.size()]));
        }

        @Override
        public String getIncrExpr() {
            // After sorting, and reversing for min, index 0 holds the entry that is dropped first
            // and the last index holds the result, so op tests whether a new value beats the entry
            // at index 0.
            String op = isReverseSortOrder() ? "<" : ">";
            String rev = isReverseSortOrder() ? "reverse" : "";
            String state = "_state";
            String arg = "_arg";
            String expression;
            // The expression handles each case in turn. A null argument leaves the state
            // unchanged. A null state starts a one-element list. A list below capacity appends the
            // value and re-sorts. A full list admits only a value that beats state[0], and sublist
            // from 1 then drops the old index 0. Example for max, if the cap were 3, with state
            // [2,5,7]: input 4 gives [2,4,5,7] and then [4,5,7], while input 1 leaves the list
            // unchanged.
            int end = DEFAULT_CACHE_SIZE+1;
            // Keeps the state list sorted and bounded by the cache size.
            expression = "if isnull(" + arg + ")"
                + " then " + state
                + " else if isnull(" + state + ")"
                + " then [" + getListContentsExpr() + "]"
                + " else if length(" + state + ") < " + DEFAULT_CACHE_SIZE
                + " then " + rev + "(sort(append(" + state + ", "
                +       getListContentsExpr() + ")))"
                + " else if " + getListContentsExpr() + " " + op + " " + state + "[0]"
                + " then sublist(" + rev + "(sort(append(" + state + ", "
                +        getListContentsExpr() + "))), 1," + end + ")"
                + " else " + state;
            return expression;
        }

        @Override
        public String getDecrExpr() {
            String state = "_state";
            String arg = "_arg";

            // Handles values leaving the window. A null argument changes nothing. An empty or null
            // state throws an underflow. A value not in the list, for example one already pushed
            // out by the cap, changes nothing. The last remaining element is never removed; an
            // underflow is thrown instead. Otherwise the entry found by indexof is removed, so one
            // duplicate goes per call.
            return "if isnull(" + arg + ")"
                + " then " + state
                + " else if isnull(" + state + ") || length(" + state + ") == 0"
                + " then _throwunderflow (\"no state for " + getFunctionName() + "\")"
                + " else if !(" + getListContentsExpr() + " in " + state + ")"
                + " then " + state
                + " else if length(" + state + ") == 1"
                // final list must have at least one value to return, so avoid
                // reducing the list to nothing.
                + " then _throwunderflow (\"no state remained for " + getFunctionName() + "\")"
                + " else removeelement(" + state + ", indexof(" + state + ", "
                + getListContentsExpr() + "))";
        }

        /**
         * Takes the last element of the state list and applies the result
         * lookup expression, which is empty for plain min/max.
         */
        @Override
        public String getResultExpr() {
            String state = "_state";
            // Gives null for a null or empty state; otherwise it takes the last element and adds
            // the operator's suffix. For withmax this reads the _maxvalue field of the winning
            // tuple.
            return "if isnull(" + state + ")"
                + " || length(" + state + ") < 1"
                + " then null"
                + " else " + state + "[length(" + state + ") - 1]"
                + getResultLookupExpr();
        }

        /**
         * Builds the state from the matching "n" list function, reversed to
         * match the sort order of the state list.
         */
        @Override
        public String getAggStateExpr() {
            // Gives, for max, "reverse(maxn(N, _arg))" with N the cache size. For withmax the
            // tuple argument is added, with {0}1 expanding to _arg1, as in "reverse(withmaxn(N,
            // _arg, tuple(_arg as _maxseen, _arg1 as _maxvalue)))".
            StringBuffer resultList = new StringBuffer(getFunctionName()
                        + "n(" + DEFAULT_CACHE_SIZE + ", "
                        + "_arg");

            // The argument count comes from the enclosing operator, not from this aggregate's
            // children.
            if (CAggMinMaxOp.this.getArgCount() == 2) {
                resultList.append(Msg.format(", tuple({0} as {1}, {0}1 as {2})",
                                             "_arg", WITH_M_MAX_SEEN_FIELD, WITH_M_MAX_VALUE_FIELD));
            }
            resultList.append(")");

            return "reverse(" + resultList + ")";
        }

        /**
         * Merges two states: a null or empty state yields the other one,
         * otherwise the last element of the state whose last element wins
         * the comparison is kept as a single-element list.
         */
        @Override
        public String getMergeExpr() {
            String op = isReverseSortOrder() ? "<" : ">";
            // In the format, {0} is the comparison and {1} and {2} are the two states. Example for
            // max with _state1 [3,9] and _state2 [4,6]: 9 > 6, so the result is [9]. Because the
            // comparison is strict, a tie keeps _state2's element.
            return Msg.format("if (isnull({1}) || length({1})==0)"
                              + " then {2}"
                              + " else if (isnull({2}) || length({2})==0)"
                              + " then {1}"
                              + " else if {1}[length({1})-1] {0} {2}[length({2})-1]"
                              + " then [{1}[length({1})-1]]"
                              + " else [{2}[length({2})-1]]",
                              op, "_state1", "_state2");
        }

        /**
         * A typed null list, so the state carries the element type of the arguments.
         */
        @Override
        public CValue getInitialState() {
            // The null value carries the list type from getListType, so the state has the right
            // element type even before any value arrives.
            return getListType(this).createNullValue();
        }
        /**
         * These Impl hooks throw because the public getters above supply the expressions directly.
         */
        @Override protected CValue getInitialStateImpl() { throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName()); }

        @Override protected String getIncrExprImpl()     { throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName()); }
        @Override protected String getDecrExprImpl()     { throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName()); }
        /**
         * The Impl hooks for the result and merge steps return null instead of throwing.
         */
        @Override protected String getResultExprImpl()   { return null; }
        @Override protected String getAggStateExprImpl() { throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName()); }
        @Override protected String getMergeExprImpl()    { return null; }

        @Override
        public AggregateExpr getExpr() {
            return this;
        }
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {

        // Only the number of arguments is checked, so any argument types with the right count
        // score 0.
        if (args.length != getArgCount()) {
            return Long.MAX_VALUE;
        }

        return 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        assert args.length == getArgCount();
        // The assert repeats the arity rule from score; WithAgg's constructor then picks the
        // result type from the argument count.
        return new WithAgg(getFunctionName(), loc, 	args);
    }

    /**
     * Wraps the argument in the comparison against zero used by this operator.
     */
    abstract protected Expr makeCompareOp(Expr arg);

    /**
     * Number of incoming args to the operator.
     * One for min/max, two for withmin/withmax.
     */
    abstract protected int getArgCount();

    /**
     * The value stored in the state list.
     * The standard expr is just "_arg", but for withmin/withmax it is
     * "tuple(_arg as _maxseen, _arg1 as _maxvalue)".
     */
    abstract protected String getListContentsExpr();

    /**
     * Suffix applied to the selected state element to produce the result.
     */
    protected String getResultLookupExpr() {
        return "";
    }

    /**
     * True for min(), false for max().
     */
    abstract protected boolean isReverseSortOrder();

    /**
     * Element type of the state list. It is the argument type for min/max, and a two-field tuple
     * type for withmin/withmax.
     */
    abstract protected CListType getListType(WithAgg expr);

    /**
     * Single-argument min, with the sort reversed so the smallest value sits at the end of the
     * list.
     */
    public static final CAggMinMaxOp MIN =
    new CAggMinMaxOp() {
        @Override
        protected String getFunctionName() { return "min"; }
        @Override
        protected Expr makeCompareOp(Expr arg) { return Op.LT_0(arg); }
        @Override
        protected int getArgCount() { return 1; }
        @Override
        protected String getListContentsExpr() { return "_arg"; }
        @Override
        protected boolean isReverseSortOrder() { return true; }
        @Override
        protected CListType getListType(WithAgg expr){
            return CListType.forType(expr.getChild(0).getType());
        }
    };

    /**
     * Single-argument max, with the list in sort order so the largest value sits at the end.
     */
    public static final CAggMinMaxOp MAX =
        new CAggMinMaxOp() {
            @Override
            protected String getFunctionName() { return "max"; }
            @Override
            protected Expr makeCompareOp(Expr arg) { return Op.GT_0(arg); }
            @Override
            protected int getArgCount() { return 1; }
            @Override
            protected String getListContentsExpr() { return "_arg"; }
            @Override
            protected boolean isReverseSortOrder() { return false; }
            @Override
            protected CListType getListType(WithAgg expr){
                return CListType.forType(expr.getChild(0).getType());
            }
        };

    /**
     * Two-argument form whose list elements are tuples; the first argument fills _maxseen and the
     * second fills _maxvalue, which is returned.
     */
    public static final CAggMinMaxOp WITH_MIN =
        new CAggMinMaxOp() {
            @Override
            protected String getFunctionName() { return "withmin"; }
            @Override
            protected Expr makeCompareOp(Expr arg) { return Op.LT_0(arg); }
            @Override
            protected int getArgCount() { return 2; }
            @Override
            protected String getListContentsExpr() { return WITH_M_STATE_TUPLE; }
            @Override
            protected String getResultLookupExpr() { return WITH_M_RESULT_LOOKUP_EXPR; }
            @Override
            protected boolean isReverseSortOrder() { return true; }
            @Override
            protected CListType getListType(WithAgg expr){
                return CListType.forType(
                    CTupleType.forSchema(new Schema(null, new Schema.Field[] {
                                             new Schema.Field(WITH_M_MAX_SEEN_FIELD,  expr.getChild(0).getType().createCompleteDataType()),
                                             new Schema.Field(WITH_M_MAX_VALUE_FIELD, expr.getChild(1).getType().createCompleteDataType())
                                         })));
            }
        };

    /**
     * The same as WITH_MIN but without the reversed sort, so the winning tuple is the one that
     * sort places last.
     */
    public static final CAggMinMaxOp WITH_MAX =
        new CAggMinMaxOp() {
            @Override
            protected String getFunctionName() { return "withmax"; }
            @Override
            protected Expr makeCompareOp(Expr arg) { return Op.GT_0(arg); }
            @Override
            protected int getArgCount() { return 2; }
            @Override
            protected String getListContentsExpr() { return WITH_M_STATE_TUPLE; }
            @Override
            protected String getResultLookupExpr() { return WITH_M_RESULT_LOOKUP_EXPR; }
            @Override
            protected boolean isReverseSortOrder() { return false; }
            @Override
            protected CListType getListType(WithAgg expr){
                return CListType.forType(
                    CTupleType.forSchema(new Schema(null, new Schema.Field[] {
                                             new Schema.Field(WITH_M_MAX_SEEN_FIELD,  expr.getChild(0).getType().createCompleteDataType()),
                                             new Schema.Field(WITH_M_MAX_VALUE_FIELD, expr.getChild(1).getType().createCompleteDataType())
                                         })));
            }
        };
}
