/*
 * Base of the data construct parameter classes; subclasses provide getDataRefId and their own
 * children.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The parameters of a data construct, written into the construct's element.
 */
public abstract class DataParamsIr extends BaseIr implements DataRefIdentified {

    protected DataParamsIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Visited as a plain element, unlike operator parameters, which use acceptOpParams.
        visitor.acceptElement(this);
    }
}
