/*
 * Builds a lock operator from a LOCK statement. The constructor checks that the input stream has a
 * schema, and the parser then adds key expressions one at a time through addKey. modifyApp checks
 * those keys against the lock set's key schema before it creates the operator on the application.
 * The output schema is always the input stream's, since tuples pass through unchanged. Subclasses
 * can change the operator that modifyApp builds through operatorType and createInfo.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.LockTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code LOCK lockset ON keys FROM stream}: a lock operator passing the tuples of the
 * stream through once it has locked the key the key expressions give.
 */
public class SSQLLockExpression extends SSQLExpression {

    private final SSQLStream stream;
    private final LockSet lockSet;
    /**
     * Key expressions in the order written; the i-th is matched to the i-th field of the lock
     * set's key schema.
     */
    private final List<CExpr> keys = new ArrayList<CExpr>();

    public SSQLLockExpression(SSQLStream stream, LockSet lockSet) throws StreamBaseException {
        this.stream = stream;
        this.lockSet = lockSet;
        // Rejecting a stream without a schema here means getOutputSchema never returns null later.
        if (stream.getSchema() == null) {
            throw new SSQLException(Msg.format("Stream {0} has no schema", stream.getName()), stream);
        }
    }

    public void addKey(CExpr key) {
        keys.add(key);
    }

    @Override
    public Schema getOutputSchema() {
        return stream.getSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Schema keySchema = lockSet.getKeySchema();
        // When the lock set declares a key schema, the count must match exactly, so a set with two
        // key fields given three keys fails here. With no key schema, both this check and the type
        // check below are skipped.
        if (keySchema != null && keySchema.getFieldCount() != keys.size()) {
            throw new SSQLException(Msg.format("Lock set {0} has {1} key fields, but {2} keys are given",
                    lockSet.getName(), keySchema.getFieldCount(), keys.size()), this);
        }
        for (int i = 0; keySchema != null && i < keys.size(); ++i) {
            CType type = CUtil.toCType(keySchema.getField(i));
            if (!Coercer.canCoerce(keys.get(i).getType(), type)) {
                throw new SSQLException(Msg.format("Cannot coerce {0} of type {1} to {2}", keys.get(i).getStringRep(),
                        keys.get(i).getType(), type), keys.get(i));
            }
        }
        final TupleHandle from = stream.getTupleHandle();
        // The lambda receives the new operator, so each key, bound against the input stream's
        // tuple handle, is rewritten to read the operator's first input instead.
        createOperator(app, operatorType(), op -> createInfo(lockSet,
                new CExprList(rewrite(keys, from, inputHandle(op, 0)))), stream.getStream(app), output);
    }

    /** The type of the operator this statement makes. */
    protected String operatorType() {
        return "lock";
    }

    /** The typecheck info of the operator, given its lock set and key expressions. */
    protected TypecheckInfo createInfo(LockSet lockSet, CExprList keys) {
        return new LockTypecheckInfo(getOutputSchema(), lockSet, keys, StorageMethod.HEAP);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The input stream gets the same error stream, so errors raised upstream go to the same
        // place.
        stream.setErrorStream(s, l);
    }
}
