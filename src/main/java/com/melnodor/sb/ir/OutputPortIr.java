/*
 * An output port of a box that adds nothing to the shared port behaviour of BasePortIr; its only
 * override sends visitors to the generic acceptElement.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An output port of a box.
 */
@ElementDescriptor(name = "output")
public class OutputPortIr extends BasePortIr {

    public OutputPortIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptElement(this);
    }
}
