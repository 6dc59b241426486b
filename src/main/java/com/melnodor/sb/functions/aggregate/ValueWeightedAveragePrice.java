/*
 * Volume-weighted average price, computed from a two-field double tuple. The price field
 * accumulates price*volume, not price, and the volume field accumulates volume. Increment,
 * decrement and merge update both fields, and the result divides one field by the other. In the
 * templates {0} is _arg (price) and {0}1 expands to _arg1 (volume).
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CDoubleValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class ValueWeightedAveragePrice extends BasicAgg {

    public static final String NAME = "vwap";

    private static final String PRICE_FLD = "price";
    private static final String VOLUME_FLD = "volume";

    public ValueWeightedAveragePrice(Location loc, AggregateExpr price, AggregateExpr volume) {
        this(loc, new AggregateExpr[] {price, volume});
    }

    /**
     * The public constructor packs price and volume into this array, and the base class exposes it
     * as the aggregate's arguments.
     */
    private ValueWeightedAveragePrice(Location loc, AggregateExpr[] args) {
        super(NAME, loc, args, CType.DOUBLE, false);
    }

    @Override
    protected CValue getInitialStateImpl() {

        // The schema has no name and holds two double fields, price and volume. Both start at 0,
        // so an empty aggregate has volume 0.
        Schema schema =
                new Schema(null, new Schema.Field(PRICE_FLD, CompleteDataType.forDouble()),
                        new Schema.Field(VOLUME_FLD, CompleteDataType.forDouble()));

        return new CTupleValue(Location.NOWHERE, CTupleType.forSchema(schema), new CValue[] {
                new CDoubleValue(Location.NOWHERE, 0), new CDoubleValue(Location.NOWHERE, 0)});
    }

    @Override
    protected String getIncrExprImpl() {
        // A row is skipped unless both price and volume are non-null. E.g. (100, 10) and then
        // (102, 30) give price 1000 + 3060 = 4060 and volume 40.
        return MessageFormat.format(
                "if isnull({0}) OR isnull({0}1) then {1} " + " else tuple({1}."
                        + PRICE_FLD + " + {0}*{0}1 as " + PRICE_FLD + ", "
                        + "            {1}." + VOLUME_FLD + " + {0}1 as " + VOLUME_FLD + ")",
                "_arg", "_state");
    }

    @Override
    protected String getDecrExprImpl() {
        return MessageFormat.format(
                "if isnull({0}) OR isnull({0}1) then {1} " + " else tuple({1}." + PRICE_FLD
                        + " - {0}*{0}1 as " + PRICE_FLD + ", " + "            {1}." + VOLUME_FLD
                        + " - {0}1 as " + VOLUME_FLD + ")", "_arg", "_state");
    }

    @Override
    protected String getResultExprImpl() {
        // A zero volume yields null instead of dividing by zero; otherwise, continuing the
        // example, the result is 4060/40 = 101.5.
        return MessageFormat.format(
                "if {0}." + VOLUME_FLD + "==0 then null else {0}." + PRICE_FLD + "/{0}."
                        + VOLUME_FLD, "_state");
    }

    @Override
    protected String getAggStateExprImpl() {
        // Volume sums only rows with a non-null price. A null sum of products yields the zero
        // tuple, matching the initial state.
        return MessageFormat.format(
                "if isnull(sum({0}*{0}1)) then tuple(0.0 as " + PRICE_FLD + ", 0.0 as "
                        + VOLUME_FLD + ") else tuple(sum({0}*{0}1) as " + PRICE_FLD
                        + ", sum(if isnull({0}) then null else {0}1) as "
                        + VOLUME_FLD + ")", "_arg");
    }

    @Override
    protected String getMergeExprImpl() {
        // Unlike the other templates, the merge adds fields without null checks; it relies on both
        // partial states being tuples.
        return MessageFormat.format("tuple({0}." + PRICE_FLD + " + {1}." + PRICE_FLD + " as "
                + PRICE_FLD + ", {0}." + VOLUME_FLD + " + {1}." + VOLUME_FLD + " as " + VOLUME_FLD
                + ")", "_state1", "_state2");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // Exactly two children, price and volume, are expected.
        assert (children.size() == 2) : children.size();
        return new ValueWeightedAveragePrice(getLocation(), children.get(0), children.get(1));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
