/*
 * Adds nothing to BasePortIr but its own element name and a visit that passes it to acceptElement,
 * so its attributes are port, stream and name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The port through which a query table publishes its changes.
 */
@ElementDescriptor(name = "delta-stream")
public class DeltaStreamPortIr extends BasePortIr {

    public DeltaStreamPortIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptElement(this);
    }
}
