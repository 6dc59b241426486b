/*
 * Represents an input stream as an IR node for the "stream" element; its state lives in the
 * superclass and visitors reach it through acceptStream.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An input stream of an application.
 */
@ElementDescriptor(name = "stream")
public class InputStreamIr extends BaseInputOutputStreamIr {

    public InputStreamIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptStream(this);
    }
}
