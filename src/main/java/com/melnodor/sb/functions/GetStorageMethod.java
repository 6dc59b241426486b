/*
 * Registers getStorageMethod() as a string-typed ModuleCallFunction. All of its behavior comes
 * from the superclass, configured by the names given to that constructor.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * getStorageMethod(): the storage method of the module's data (in memory or in transactional
 * memory), as a string.
 */
public class GetStorageMethod extends ModuleCallFunction {

    public static final String NAME = "getStorageMethod";

    public GetStorageMethod(Location loc) {
        super(loc, CType.STRING, NAME, "getStorageMethod", "toString");
    }
}
