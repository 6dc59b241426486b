/*
 * Holds what the bounded-sort typecheck found and returns a new BSortGenerator for it. All fields
 * are final and set in the constructor; only the storage method gets a default (heap) when null.
 * byValue decides whether range is read as a count of tuples or as an interval of the ordered
 * value.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.operators.BSortGenerator;

/**
 * What the typecheck of a bounded sort operator found: the value ordered on, the optional
 * group-by expressions, and the range of the sort (a number of tuples or, by value, a value
 * interval).
 */
public class BSortTypecheckInfo extends TypecheckInfo {
    private final CExpr orderOn;
    private final CExprList groupBy;
    private final boolean byValue;
    private final Interval range;
    private final StorageMethod storageMethod;

    /**
     * @param outputSchema the schema of the output, that of the input
     * @param orderOn the value the tuples are ordered on
     * @param groupBy the group-by expressions, or null for none
     * @param byValue true if the range is an interval of the ordered value, false for a number of
     *        tuples
     * @param range the range
     * @param storageMethod where the operator keeps its data
     */
    public BSortTypecheckInfo(Schema outputSchema, CExpr orderOn, CExprList groupBy, boolean byValue, Interval range,
            StorageMethod storageMethod) {
        super(outputSchema);
        this.orderOn = orderOn;
        this.groupBy = groupBy;
        this.byValue = byValue;
        this.range = range;
        // A null storage method means heap.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    public CExpr getOrderOn() {
        return orderOn;
    }

    public boolean doGroupBy() {
        // An empty group-by list counts as no grouping, the same as null, although getGroupBy
        // still returns that empty list.
        return groupBy != null && groupBy.size() > 0;
    }

    /**
     * @return the group-by expressions, or null
     */
    public CExprList getGroupBy() {
        return groupBy;
    }

    public boolean isByValue() {
        return byValue;
    }

    public Interval getRange() {
        return range;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each call returns a new generator.
        return new BSortGenerator();
    }
}
