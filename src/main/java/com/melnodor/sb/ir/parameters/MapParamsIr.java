/*
 * Holds the Map operator's one parameter: a target list whose expressions see a single source
 * named input.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the Map operator: a target list over its input.
 */
public class MapParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "map";

    private final TargetListIr targetList;

    public MapParamsIr(LocatedItem location) {
        super(location);
        targetList = new TargetListIr(location, new String[] {"input"});
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(targetList);
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /** Makes the target list a copy of the given one. */
    public void setTargetList(TargetListIr value) {
        // Copies the contents into the existing list rather than replacing the field, so the list
        // stays a child of these parameters and earlier references to it remain valid.
        targetList.set(value);
    }
}
