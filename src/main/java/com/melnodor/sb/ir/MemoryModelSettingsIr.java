/*
 * Groups three settings of a module's memory model as attribute children, written under the
 * "memory-model-settings" element. Each setting is an attribute object built from a static
 * descriptor that gives its XML name and default. The getters return the attribute objects
 * themselves, so callers can listen to or copy them, while the setters forward a plain value to
 * them. The children are listed in a fixed order, which both XML output and copying rely on.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * The memory model of a module: where its data is stored, the isolation level of its
 * transactions and the distribution policy of its data.
 */
@ElementDescriptor(name = "memory-model-settings")
public class MemoryModelSettingsIr extends BaseIr {
    /**
     * The storage method defaults to NONE and is not written while it holds that default.
     */
    private static final EnumDesc<StorageMethod> STORAGE = EnumDesc.create("storage-method", StorageMethod.NONE).noSerializeDefault();
    /**
     * Built from the enum class alone, with no default given.
     */
    private static final EnumDesc<TransactionIsolationLevel> ISOLATION_LEVEL =
        EnumDesc.create("isolation-level", TransactionIsolationLevel.class);
    /**
     * A plain string descriptor, without the expression or identifier marks other descriptors
     * carry.
     */
    private static final Desc<String> POLICY = new Desc<String>("data-distribution-policy");

    private final AttrStorageMethod storageMethod;
    private final AttrEnum<TransactionIsolationLevel> isolationLevel;
    private final AttrString dataDistributionPolicy;

    public MemoryModelSettingsIr(LocatedItem location) {
        super(location);
        storageMethod = new AttrStorageMethod(STORAGE, location);
        isolationLevel = new AttrEnum<TransactionIsolationLevel>(ISOLATION_LEVEL, location);
        dataDistributionPolicy = new AttrString(POLICY, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // This order is the XML order and the order setImpl matches children by when copying.
        return children(storageMethod, isolationLevel, dataDistributionPolicy);
    }

    public AttrStorageMethod storageMethod() {
        return storageMethod;
    }

    public AttrEnum<TransactionIsolationLevel> isolationLevel() {
        return isolationLevel;
    }

    public AttrString dataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    public void setStorageMethod(StorageMethod method) {
        storageMethod.set(method);
    }

    public void setTransactionIsolationLevel(TransactionIsolationLevel level) {
        isolationLevel.set(level);
    }

    public void setDataDistributionPolicy(String policy) {
        dataDistributionPolicy.set(policy);
    }
}
