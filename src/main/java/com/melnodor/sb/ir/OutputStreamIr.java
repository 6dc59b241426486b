/*
 * An application output stream whose contents all come from BaseInputOutputStreamIr; it differs
 * only in dispatching visitors to acceptStream, the stream-specific visitor method.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An output stream of an application.
 */
@ElementDescriptor(name = "output-stream")
public class OutputStreamIr extends BaseInputOutputStreamIr {

    public OutputStreamIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptStream(this);
    }
}
