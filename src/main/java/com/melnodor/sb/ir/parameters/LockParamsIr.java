/*
 * Holds the key expressions of Lock and Unlock as one list parameter, written as repeated key
 * parameters in order. The same class serves both operators, which are told apart only by their
 * type strings.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Parameters of the Lock and Unlock operators: the key expressions, one per field of the lock
 * set's key schema.
 */
public class LockParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "lock";
    /** The type of the Unlock operator, which takes the same parameters. */
    public static final String UNLOCK_TYPE = "unlock";

    /**
     * createParam makes each list entry its own parameter named key.
     */
    private static final ListDesc<LocatedString> KEY = ListDesc.createParam("key", LocatedString.class);

    private final ListStringParamIr key;

    public LockParamsIr(LocatedItem location) {
        super(location);
        key = new ListStringParamIr(KEY, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(key);
    }

    /**
     * @return the key expressions; the list itself
     */
    public List<LocatedString> getKey() {
        return key;
    }

    /**
     * The given values are copied, so passing getKey() itself keeps the keys rather than clearing
     * them.
     */
    public void setKey(List<LocatedString> value) {
        key.set(value);
    }
}
