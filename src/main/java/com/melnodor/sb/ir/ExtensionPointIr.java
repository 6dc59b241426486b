/*
 * Extends the port-carrying box with the interface's name and a multiplicity object; getChildren
 * lists name, ports, file and multiplicity in that order.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An extension point: a box that runs implementations of an interface, named by its
 * multiplicity's instances.
 */
@ElementDescriptor(name = "extension-point")
public class ExtensionPointIr extends BaseOperatorOrRefIr {
    /**
     * Required, but unlike most descriptors here it is not marked as an XML attribute.
     */
    private static final Desc<String> FILE = new Desc<String>("file").required();

    private final AttrString file;
    private final MultiplicityIr multiplicity;

    public ExtensionPointIr(LocatedItem location) {
        super(location);
        file = new AttrString(FILE, location);
        // Created at the box's location and never replaced, since the field is final.
        multiplicity = new MultiplicityIr(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), file, multiplicity);
    }

    /**
     * @return the name of the interface
     */
    public AttrString file() {
        return file;
    }

    public MultiplicityIr multiplicity() {
        return multiplicity;
    }
}
