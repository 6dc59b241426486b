/*
 * Base type for operator parameters; it adds nothing to BaseIr but a constructor that passes the
 * location on.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.util.LocatedItem;

/**
 * The parameters of an operator. They have no element of their own: they are written into the
 * operator's box element.
 */
public abstract class OpParamsIr extends BaseIr {

    protected OpParamsIr(LocatedItem location) {
        super(location);
    }
}
