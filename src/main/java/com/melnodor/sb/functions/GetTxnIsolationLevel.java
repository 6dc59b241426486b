/*
 * Exposes the module's transaction isolation level as a string: ModuleCallFunction generates
 * module.getTransactionIsolationLevel().toString(), so the level object's own toString gives the
 * text.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * getTransactionIsolationLevel(): the isolation level of the module's transactions, as a string.
 */
public class GetTxnIsolationLevel extends ModuleCallFunction {

    public static final String NAME = "getTransactionIsolationLevel";

    public GetTxnIsolationLevel(Location loc) {
        super(loc, CType.STRING, NAME, "getTransactionIsolationLevel", "toString");
    }
}
