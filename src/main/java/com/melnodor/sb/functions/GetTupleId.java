/*
 * Exposes getTupleId() as a long-valued function whose generated code calls
 * getParallelRoot().getTupleId() on the module, through ModuleCallFunction.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * getTupleId(): the id of the tuple being processed, the count kept by the module's parallel
 * root.
 */
public class GetTupleId extends ModuleCallFunction {

    public static final String NAME = "getTupleId";

    public GetTupleId(Location loc) {
        super(loc, CType.LONG, NAME, "getParallelRoot", "getTupleId");
    }
}
