/*
 * Describes a module's dynamic variable as a named IR node with three string attributes: an
 * initial expression, the name of a setter stream and a setter expression. All three are written
 * as XML attributes of the element, and the name comes from the superclass.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A dynamic variable of a module: its initial value, and the stream and expression that set it.
 */
@ElementDescriptor(name = "dynamic-variable")
public class ModuleDynamicVariableIr extends NamedIrObj {
    /**
     * Marked as an expression and written as an XML attribute.
     */
    private static final Desc<String> INITIAL = new Desc<String>("initial-expression").expr().xmlAttr();
    /**
     * Marked as an identifier, unlike the two expression attributes.
     */
    private static final Desc<String> SETTER_STREAM = new Desc<String>("setter-stream").identifier().xmlAttr();
    private static final Desc<String> SETTER = new Desc<String>("setter-expression").expr().xmlAttr();

    private final AttrString initialExpr;
    private final AttrString setterStream;
    private final AttrString setterExpr;

    public ModuleDynamicVariableIr(LocatedItem location) {
        super(location);
        initialExpr = new AttrString(INITIAL, location);
        setterStream = new AttrString(SETTER_STREAM, location);
        setterExpr = new AttrString(SETTER, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The name comes first, then the three attributes, so copying matches children by these
        // positions.
        return childrenWithSuper(super.getChildren(), initialExpr, setterStream, setterExpr);
    }

    public AttrString initialExpr() {
        return initialExpr;
    }

    public AttrString setterStream() {
        return setterStream;
    }

    public AttrString setterExpr() {
        return setterExpr;
    }
}
