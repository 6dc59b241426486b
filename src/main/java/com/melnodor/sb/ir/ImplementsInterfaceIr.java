/*
 * Stores the interface's module name as the object's name, under a required module-reference
 * attribute instead of a name attribute.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An interface that a module implements. The name of the interface's module is the name of this
 * object, so a list of them is looked up by interface.
 */
@ElementDescriptor(name = "implements")
public class ImplementsInterfaceIr extends NamedIrObj {
    private static final Desc<String> MODULE_REFERENCE = new Desc<String>("module-reference").xmlAttr().required();

    public ImplementsInterfaceIr(LocatedItem location) {
        super(location, MODULE_REFERENCE);
    }

    /**
     * Setting the name here sets the module reference, since the two are one attribute.
     */
    public ImplementsInterfaceIr(String interfaceName, LocatedItem location) {
        this(location);
        name().set(interfaceName);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    /**
     * @return the name of the interface's module (the name of this object)
     */
    public AttrString moduleRef() {
        // Returns the very same attribute object as name(), so a change made through either is
        // seen by both.
        return name();
    }
}
