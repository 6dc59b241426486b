/*
 * Holds the BSort operator's parameters: three holders built from static descriptors, plus a
 * storage-method holder that has no descriptor here. getOperatorParams lists them in XML order.
 * IStorageMethodParamOwner exposes the storage holder to code that handles storage without knowing
 * the operator.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the BSort operator: the field or expression ordered on, how far out of order
 * tuples may come, and the direction.
 */
public class BSortParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "bsort";

    /** The order of the output. */
    public enum SortType {
        ASCENDING, DESCENDING
    }

    /**
     * Neither order-on nor sort-range is xmlAttr, so both are written as param children; both are
     * flagged required, and order-on is also flagged as an expression.
     */
    private static final Desc<String> ORDER_ON = new Desc<String>("order-on").expr().required();
    /**
     * The range is kept as text; it is not parsed into a number here.
     */
    private static final Desc<String> SORT_RANGE = new Desc<String>("sort-range").required();
    /**
     * ASCENDING is the default and, because of noSerializeDefault, is not written; only DESCENDING
     * appears in the XML.
     */
    private static final EnumDesc<SortType> SORT_TYPE = EnumDesc.create("sort-type", SortType.ASCENDING).noSerializeDefault();

    private final AttrString orderOn;
    private final AttrString sortRange;
    private final AttrEnum<SortType> sortType;
    private final AttrStorageMethod storageMethod;

    public BSortParamsIr(LocatedItem location) {
        super(location);
        orderOn = new AttrString(ORDER_ON, location);
        sortRange = new AttrString(SORT_RANGE, location);
        sortType = new AttrEnum<SortType>(SORT_TYPE, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(orderOn, sortRange, sortType, storageMethod);
    }

    public AttrString orderOn() {
        return orderOn;
    }

    public void setOrderOn(String value) {
        orderOn.set(value);
    }

    public AttrString sortRange() {
        return sortRange;
    }

    public void setSortRange(String value) {
        sortRange.set(value);
    }

    public AttrEnum<SortType> sortType() {
        return sortType;
    }

    public void setSortType(SortType value) {
        sortType.set(value);
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }

    /**
     * Takes a located value, so the storage method keeps the position it came from.
     */
    public void setStorageMethod(Loc<StorageMethod> value) {
        storageMethod.setStorageMethod(value);
    }
}
