/*
 * A box with only the required name from BoxIr; AppIr keeps any number of them in a named list, so
 * each can be found by name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A stream on which a module emits errors; its schema is the error schema.
 */
@ElementDescriptor(name = "error-output-stream")
public class ErrorOutputStreamIr extends BoxIr {

    public ErrorOutputStreamIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }
}
