/*
 * Extends a port with a dispatch mode and a key expression, both optional. getChildren lists the
 * inherited name, port and stream first, then dispatch and key. Every box's input ports use this
 * class.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor.DispatchType;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An input port of a box. On an extension point it also says how tuples are dispatched to the
 * instances, and for name dispatch the expression that names the instance.
 */
@ElementDescriptor(name = "input")
public class InputPortIr extends BasePortIr {
    /**
     * Defaults to BROADCAST when no dispatch is given.
     */
    private static final EnumDesc<DispatchType> DISPATCH =
        EnumDesc.create("dispatch", DispatchType.BROADCAST).xmlAttr().noSerializeDefault();
    /**
     * Parsed as an expression rather than an identifier, and not required.
     */
    private static final Desc<String> KEY = new Desc<String>("key").expr().xmlAttr();

    private final AttrEnum<DispatchType> dispatch;
    private final AttrString key;

    public InputPortIr(LocatedItem location) {
        super(location);
        // Every input port gets both attributes, whatever box it belongs to.
        dispatch = new AttrEnum<DispatchType>(DISPATCH, location);
        key = new AttrString(KEY, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), dispatch, key);
    }

    public AttrEnum<DispatchType> dispatch() {
        return dispatch;
    }

    /**
     * @return the dispatch expression
     */
    public AttrString key() {
        return key;
    }
}
