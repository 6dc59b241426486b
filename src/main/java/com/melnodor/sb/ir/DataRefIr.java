/*
 * Records a data reference as a name, inherited from NamedIrObj, plus an id attribute for the
 * construct's kind; visit hands it to acceptElement.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A reference from an operator to a data construct: the construct's name and its kind.
 */
@ElementDescriptor(name = "dataref")
public class DataRefIr extends NamedIrObj {
    /**
     * Optional, unlike the required type of DataConstructIr.
     */
    private static final Desc<String> ID = new Desc<String>("id").xmlAttr();

    private final AttrString id;

    public DataRefIr(LocatedItem location) {
        super(location);
        id = new AttrString(ID, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The inherited children come first, followed by the id.
        return childrenWithSuper(super.getChildren(), id);
    }

    /**
     * @return the kind of the construct, such as "querytable"
     */
    public AttrString id() {
        return id;
    }
}
