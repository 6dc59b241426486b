/*
 * Describes the use of another module as a box: the referenced module's file attribute, its
 * parameter bindings, an optional error port and its multiplicity, after the children inherited
 * from the superclass. All four are created in the constructor and never replaced, so callers
 * change them in place.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A use of another module in an application: the module's name, the bindings of its parameters,
 * its ports and its multiplicity.
 */
@ElementDescriptor(name = "module-reference")
public class ModuleRefIr extends BaseOperatorOrRefIr {
    /**
     * Marked required, unlike the other attributes here.
     */
    private static final Desc<String> FILE = new Desc<String>("file").required();

    private final AttrString file;
    private final ParameterBindingsIr parameterBindings;
    private final ObjPtrIr<ErrorPortIr> errorPort;
    private final MultiplicityIr multiplicity;

    public ModuleRefIr(LocatedItem location) {
        super(location);
        file = new AttrString(FILE, location);
        parameterBindings = new ParameterBindingsIr(location);
        // Starts empty and holds at most one error port.
        errorPort = ObjPtrIr.create(location, ErrorPortIr.class);
        multiplicity = new MultiplicityIr(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Superclass children first, then these four in XML order; copying matches children by the
        // same positions.
        return childrenWithSuper(super.getChildren(), file, parameterBindings, errorPort, multiplicity);
    }

    /**
     * @return the name of the referenced module
     */
    public AttrString file() {
        return file;
    }

    public ParameterBindingsIr parameterBindings() {
        return parameterBindings;
    }

    public ObjPtrIr<ErrorPortIr> errorPort() {
        return errorPort;
    }

    public MultiplicityIr multiplicity() {
        return multiplicity;
    }
}
