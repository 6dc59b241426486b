/*
 * Describes how many instances of a box run: a multiplicity type, an instance count kept as a
 * string, a parallel flag, the storage method of the parallel region's queue and a list of
 * concrete instance specifications. Each is a child built from a static descriptor, and those with
 * defaults are left out of the output while they hold them. The class carries no element
 * descriptor of its own.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * How many instances of a box run, and whether it runs in a parallel region of its own. Written
 * as parameters of the box.
 */
public class MultiplicityIr extends BaseIr {

    /** How the instances of a box are made. */
    public enum MultiplicityType {
        /** one instance */
        SINGLE,
        /** a fixed number of instances */
        CONCRETE,
        /** the instances named by an extension point */
        INTERFACE
    }

    /**
     * Defaults to SINGLE, which is not written.
     */
    private static final EnumDesc<MultiplicityType> MULTIPLICITY =
        EnumDesc.create("multiplicity", MultiplicityType.SINGLE).noSerializeDefault();
    /**
     * Kept as a string, so nothing here checks that the count is a number.
     */
    private static final Desc<String> NUMBER_OF_INSTANCES = new Desc<String>("number-of-instances");
    /**
     * Defaults to false, which is not written.
     */
    private static final Desc<Boolean> PARALLEL = new Desc<Boolean>("run-in-parallel", false).noSerializeDefault();
    /**
     * Defaults to NONE, which is not written.
     */
    private static final EnumDesc<StorageMethod> QUEUE_STORAGE_METHOD =
        EnumDesc.create("parallel-region-queue-storage-method", StorageMethod.NONE).noSerializeDefault();
    /**
     * createMember builds members through ConcreteInstanceSpecIr's location constructor.
     */
    private static final ListDesc<ConcreteInstanceSpecIr> INSTANCES = ListDesc.create(ConcreteInstanceSpecIr.class);

    private final AttrEnum<MultiplicityType> multiplicityType;
    private final AttrString numberOfInstances;
    private final AttrBool parallel;
    private final AttrStorageMethod parallelRegionQueueStorageMethod;
    private final ListIrObjs<ConcreteInstanceSpecIr> concreteInstances;

    public MultiplicityIr(LocatedItem location) {
        super(location);
        multiplicityType = new AttrEnum<MultiplicityType>(MULTIPLICITY, location);
        numberOfInstances = new AttrString(NUMBER_OF_INSTANCES, location);
        parallel = new AttrBool(PARALLEL, location);
        parallelRegionQueueStorageMethod = new AttrStorageMethod(QUEUE_STORAGE_METHOD, location);
        concreteInstances = new ListIrObjs<ConcreteInstanceSpecIr>(INSTANCES, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The order of these five is the XML order and the order copying matches children by.
        return children(multiplicityType, numberOfInstances, parallel, parallelRegionQueueStorageMethod,
                        concreteInstances);
    }

    public AttrEnum<MultiplicityType> multiplicityType() {
        return multiplicityType;
    }

    public AttrString numberOfInstances() {
        return numberOfInstances;
    }

    /** whether the box runs in a parallel region of its own */
    public AttrBool parallel() {
        return parallel;
    }

    /**
     * @return true if the box runs in a parallel region of its own
     */
    public boolean isParallel() {
        // An unset value, null, counts as not parallel instead of failing on unboxing.
        return Boolean.TRUE.equals(parallel.get());
    }

    public AttrStorageMethod parallelRegionQueueStorageMethod() {
        return parallelRegionQueueStorageMethod;
    }

    /**
     * @return the instances of an extension point
     */
    public ListIrObjs<ConcreteInstanceSpecIr> concreteInstances() {
        return concreteInstances;
    }
}
