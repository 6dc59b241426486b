/*
 * Keeps the Iterate operator's settings as six children, listed in this order: three expression
 * holders, a target list, a storage-method holder and a multiplicity object. Only iterate-expr is
 * required. All three expression descriptors default to an empty string rather than null.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the Iterate operator: the list to iterate over, a condition and a filter on the
 * elements, and a target list over the input and each element.
 */
public class IterateParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "iterate";

    /**
     * Not xmlAttr, so each of the three is a param child of the parameters element.
     */
    private static final Desc<String> ITERATE_EXPR = new Desc<String>("iterate-expr", "").expr().required();
    private static final Desc<String> ITERATE_COND = new Desc<String>("iterate-condition", "").expr();
    private static final Desc<String> ITERATE_WHERE = new Desc<String>("iterate-where", "").expr();

    private final AttrString iterateExpr;
    private final AttrString iterateCond;
    private final AttrString iterateWhere;
    private final TargetListIr targetList;
    private final AttrStorageMethod storageMethod;
    private final MultiplicityIr multiplicity;

    public IterateParamsIr(LocatedItem location) {
        super(location);
        iterateExpr = new AttrString(ITERATE_EXPR, location);
        iterateCond = new AttrString(ITERATE_COND, location);
        iterateWhere = new AttrString(ITERATE_WHERE, location);
        // The target list is created with the single name input, as in AggregateParamsIr.
        targetList = new TargetListIr(location, new String[] {"input"});
        storageMethod = new AttrStorageMethod(location);
        // Multiplicity is a child IR object of its own, built here with the same location.
        multiplicity = new MultiplicityIr(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // Changing this order changes the XML order of the parameters.
        return children(iterateExpr, iterateCond, iterateWhere, targetList, storageMethod, multiplicity);
    }

    public AttrString iterateExpr() {
        return iterateExpr;
    }

    public AttrString iterateCond() {
        return iterateCond;
    }

    public AttrString iterateWhere() {
        return iterateWhere;
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * Implements IStorageMethodParamOwner, so storage handling finds this holder without knowing
     * that the operator is Iterate.
     */
    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }

    public MultiplicityIr multiplicity() {
        return multiplicity;
    }
}
