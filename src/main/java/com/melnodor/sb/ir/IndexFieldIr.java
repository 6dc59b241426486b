/*
 * A field name inside an index, with no attributes beyond the name from NamedIrObj; visit passes
 * it to acceptElement.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A key field of an index, by name.
 */
@ElementDescriptor(name = "field")
public class IndexFieldIr extends NamedIrObj {

    public IndexFieldIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }
}
