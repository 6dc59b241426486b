/*
 * Reuses all of LockTypecheckInfo's data for the unlock operator: the lock set, the key
 * expressions and the storage method. The only difference is that createGenerator returns an
 * UnlockGenerator, so the same typecheck results produce the code that releases the lock named by
 * each tuple.
 */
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
public class UnlockTypecheckInfo extends LockTypecheckInfo {

    public UnlockTypecheckInfo(Schema outputSchema, LockSet lockSet, CExprList keyExprs, StorageMethod storageMethod) {
        super(outputSchema, lockSet, keyExprs, storageMethod);
    }

    @Override
    public OpGenerator createGenerator() {
        return new UnlockGenerator();
    }
}
