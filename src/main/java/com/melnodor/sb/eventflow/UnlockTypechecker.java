/*
 * Reuses the lock operator's checks and differs only in the info it creates: an unlock info built
 * from the input schema, lock set and key expressions, with heap storage.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.UnlockTypecheckInfo;

/**
 * Typechecks unlock operators: each tuple releases the lock of its lock set whose key the key expressions
 * give; the parameters and checks are those of the lock operator.
 */
@TypeChecker(LockParamsIr.UNLOCK_TYPE)
public class UnlockTypechecker extends LockTypechecker {

    @Override
    protected TypecheckInfo createInfo(Schema input, LockSet lockSet, CExprList keys) {
        return new UnlockTypecheckInfo(input, lockSet, keys, StorageMethod.HEAP);
    }
}
