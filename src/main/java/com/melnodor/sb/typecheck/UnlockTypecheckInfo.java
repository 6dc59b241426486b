package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.UnlockGenerator;
import com.melnodor.sb.runtime.LockSet;

/**
 * What the typecheck of an unlock operator found: the lock set and the expressions giving
 * the key of the lock each tuple releases.
 */
public class UnlockTypecheckInfo extends TypecheckInfo {
    /** The lock set. */
    public final LockSet lockSet;
    /** The key expressions, in the order of the fields of the key schema of the lock set. */
    public final CExprList keyExprs;
    private final StorageMethod storageMethod;

    public UnlockTypecheckInfo(Schema outputSchema, LockSet lockSet, CExprList keyExprs, StorageMethod storageMethod) {
        super(outputSchema);
        this.lockSet = lockSet;
        this.keyExprs = keyExprs;
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new UnlockGenerator();
    }
}
