/*
 * Holds a lock operator's typecheck result: the lock set and the key expressions, as public final
 * fields that the generator reads directly. createGenerator makes that generator as a
 * LockGenerator. The key expressions must line up with the key schema of the lock set, and nothing
 * here checks that they do.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operators.LockGenerator;
import com.melnodor.sb.runtime.LockSet;

/**
 * What the typecheck of a lock operator found: the lock set and the expressions giving the
 * key of the lock each tuple takes.
 */
public class LockTypecheckInfo extends TypecheckInfo {
    /** The lock set. */
    public final LockSet lockSet;
    /** The key expressions, in the order of the fields of the key schema of the lock set. */
    public final CExprList keyExprs;
    private final StorageMethod storageMethod;

    public LockTypecheckInfo(Schema outputSchema, LockSet lockSet, CExprList keyExprs, StorageMethod storageMethod) {
        super(outputSchema);
        this.lockSet = lockSet;
        this.keyExprs = keyExprs;
        // A null storage method becomes HEAP, so callers can pass null to get the default.
        this.storageMethod = storageMethod == null ? StorageMethod.HEAP : storageMethod;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new LockGenerator();
    }
}
