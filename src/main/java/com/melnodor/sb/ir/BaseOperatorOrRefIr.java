/*
 * Gives every box two plain port lists. The lists are built once in the constructor, and
 * subclasses fill and extend them in place.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A box with numbered input and output ports: an operator, a module reference or an extension
 * point.
 */
public abstract class BaseOperatorOrRefIr extends BoxIr {
    private static final ListDesc<InputPortIr> INPUTS = ListDesc.create(InputPortIr.class);
    private static final ListDesc<OutputPortIr> OUTPUTS = ListDesc.create(OutputPortIr.class);

    private final ListIrObjs<InputPortIr> inputPorts;
    private final ListIrObjs<OutputPortIr> outputPorts;

    protected BaseOperatorOrRefIr(LocatedItem location) {
        super(location);
        // Both lists start empty and share the box's location.
        inputPorts = new ListIrObjs<InputPortIr>(INPUTS, location);
        outputPorts = new ListIrObjs<OutputPortIr>(OUTPUTS, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The inherited children, such as the name, come first, then all input ports, then all
        // output ports; subclasses such as ExtensionPointIr append theirs after these.
        return childrenWithSuper(super.getChildren(), inputPorts, outputPorts);
    }

    public ListIrObjs<InputPortIr> inputPorts() {
        return inputPorts;
    }

    public ListIrObjs<OutputPortIr> outputPorts() {
        return outputPorts;
    }
}
