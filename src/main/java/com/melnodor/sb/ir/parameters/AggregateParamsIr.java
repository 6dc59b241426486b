/*
 * Groups the Aggregate operator's settings into three children: the dimension list, a target list
 * and the output-group-by flag, which getOperatorParams returns in that order.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the Aggregate operator: its window dimensions, a target list of aggregate
 * expressions and whether the group-by fields are output.
 */
public class AggregateParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "aggregate";

    /**
     * The list has no name, so each dimension is a direct child whose element name, dimension,
     * comes from AggregateDimensionIr's ElementDescriptor.
     */
    private static final ListDesc<AggregateDimensionIr> DIMENSIONS = ListDesc.create(AggregateDimensionIr.class);
    /**
     * Defaults to true and is not xmlAttr, so it is a param child that is written only when set to
     * false.
     */
    private static final Desc<Boolean> OUTPUT_GROUP_BY = new Desc<Boolean>("output-group-by", true).noSerializeDefault();

    private final ListIrObjs<AggregateDimensionIr> dimensions;
    private final TargetListIr targetList;
    private final AttrBool outputGroupBy;

    public AggregateParamsIr(LocatedItem location) {
        super(location);
        dimensions = new ListIrObjs<AggregateDimensionIr>(DIMENSIONS, location);
        targetList = new TargetListIr(location, new String[] {"input"});
        outputGroupBy = new AttrBool(OUTPUT_GROUP_BY, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(dimensions, targetList, outputGroupBy);
    }

    public ListIrObjs<AggregateDimensionIr> getDimensions() {
        return dimensions;
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * Returns the holder for reading; setShouldOutputGroupBy is the shortcut for writing.
     */
    public AttrBool outputGroupBy() {
        return outputGroupBy;
    }

    public void setShouldOutputGroupBy(boolean value) {
        outputGroupBy.set(value);
    }
}
