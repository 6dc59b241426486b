/*
 * A port with no attributes beyond those of BasePortIr; it differs from other ports only in its
 * element name and visit target.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The error output of a module reference.
 */
@ElementDescriptor(name = "error-output")
public class ErrorPortIr extends BasePortIr {

    public ErrorPortIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptElement(this);
    }
}
