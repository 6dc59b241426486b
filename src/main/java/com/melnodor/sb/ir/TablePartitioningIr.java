/*
 * Holds the two XML attributes of a table-partitioning element, the data distribution policy name
 * and the data mapper type. Both are child attribute objects created with this element's location.
 * Callers read and change them through the accessors, which return the live attributes. isEmpty
 * tells whether the element carries anything at all.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * How the rows of a transactional-memory query table are spread over the nodes: the data
 * distribution policy and the kind of data mapper.
 */
@ElementDescriptor(name = "table-partitioning")
public class TablePartitioningIr extends BaseIr {

    /** How rows are assigned to partitions. */
    public enum DataMapperType {
        ROUND_ROBIN, DISTRIBUTED_HASH, CUSTOM
    }

    private static final Desc<String> POLICY = new Desc<String>("data-distribution-policy-name").xmlAttr();
    private static final EnumDesc<DataMapperType> MAPPER = EnumDesc.create("data-mapper-type", DataMapperType.class).xmlAttr();

    /**
     * Both fields are final and created once, so edits made through the accessors change this
     * element in place.
     */
    private final AttrString dataDistributionPolicyName;
    private final AttrEnum<DataMapperType> dataMapperType;

    public TablePartitioningIr(LocatedItem location) {
        super(location);
        dataDistributionPolicyName = new AttrString(POLICY, location);
        dataMapperType = new AttrEnum<DataMapperType>(MAPPER, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Lists both attributes as this element's children, the policy first.
        return children(dataDistributionPolicyName, dataMapperType);
    }

    /**
     * @return true if neither the policy nor the mapper is set
     */
    public boolean isEmpty() {
        // True only when both attributes are empty; for example, a partitioning with only a mapper
        // type set counts as non-empty.
        return dataDistributionPolicyName.isEmpty() && dataMapperType.isEmpty();
    }

    public AttrString dataDistributionPolicyName() {
        return dataDistributionPolicyName;
    }

    public AttrEnum<DataMapperType> dataMapperType() {
        return dataMapperType;
    }
}
