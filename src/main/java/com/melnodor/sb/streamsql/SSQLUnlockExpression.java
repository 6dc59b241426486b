/*
 * Unlock counterpart of SSQLLockExpression: the stream and lock set are kept there, and this class
 * supplies only the operator type name and the typecheck info, built from the output schema, the
 * lock set and the key expressions.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.UnlockTypecheckInfo;

/**
 * {@code UNLOCK lockset ON keys FROM stream}: an unlock operator passing the tuples of the
 * stream through once it has unlocked the key the key expressions give.
 */
public class SSQLUnlockExpression extends SSQLLockExpression {

    public SSQLUnlockExpression(SSQLStream stream, LockSet lockSet) throws StreamBaseException {
        super(stream, lockSet);
    }

    @Override
    protected String operatorType() {
        return "unlock";
    }

    @Override
    protected TypecheckInfo createInfo(LockSet lockSet, CExprList keys) {
        // Uses heap storage, as the other operators built in this package do.
        return new UnlockTypecheckInfo(getOutputSchema(), lockSet, keys, StorageMethod.HEAP);
    }
}
