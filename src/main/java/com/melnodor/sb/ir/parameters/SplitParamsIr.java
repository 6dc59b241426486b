/*
 * Holds the Split operator's one required parameter, output-count, as a string attribute that is
 * exposed directly and can be set from a string.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the Split operator: how many output ports each tuple is sent to, in order.
 */
public class SplitParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "split";

    /**
     * Kept as a string; nothing here checks that it is a number.
     */
    private static final Desc<String> OUTPUT_COUNT = new Desc<String>("output-count").required();

    private final AttrString outputCount;

    public SplitParamsIr(LocatedItem location) {
        super(location);
        outputCount = new AttrString(OUTPUT_COUNT, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(outputCount);
    }

    public AttrString outputCount() {
        return outputCount;
    }

    public void setOutputCount(String value) {
        // Replaces the value without parsing it.
        outputCount.set(value);
    }
}
