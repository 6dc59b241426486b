/*
 * Describes one <instance> element as a named IR object with one extra holder, module, added to
 * the children of NamedIrObj.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An instance of an extension point: its name and the module implementing the interface.
 */
@ElementDescriptor(name = "instance")
public class ConcreteInstanceSpecIr extends NamedIrObj {
    /**
     * An XML attribute of <instance>, flagged required and with no default.
     */
    private static final Desc<String> MODULE = new Desc<String>("module").xmlAttr().required();

    private final AttrString module;

    public ConcreteInstanceSpecIr(LocatedItem location) {
        super(location);
        module = new AttrString(MODULE, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Keeps the superclass's children and adds module; dropping the super call would hide
        // those children from code walking the IR.
        return childrenWithSuper(super.getChildren(), module);
    }

    public AttrString module() {
        return module;
    }

    public void setModule(String value) {
        module.set(value);
    }
}
