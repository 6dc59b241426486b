/*
 * Records whether an application document is a module or an interface, and under which fully
 * qualified name. Both are child attributes of a type-metadata element.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * What an application document defines (a module or an interface) and its fully qualified name.
 */
@ElementDescriptor(name = "type-metadata")
public class TypeMetaDataIr extends BaseIr {

    /** The kinds of documents. */
    public enum Type {
        MODULE, INTERFACE
    }

    /**
     * Unlike the descriptors in TablePartitioningIr, neither of these calls xmlAttr(). The type
     * descriptor is built from the MODULE constant rather than from the enum class.
     */
    private static final EnumDesc<Type> TYPE = EnumDesc.create("type", Type.MODULE);
    private static final Desc<String> FULLY_QUALIFIED_NAME = new Desc<String>("fully-qualified-name").identifier();

    private final AttrEnum<Type> type;
    private final AttrString fullyQualifiedName;

    public TypeMetaDataIr(LocatedItem location) {
        super(location);
        // Both attributes start out located at this element.
        type = new AttrEnum<Type>(TYPE, location);
        fullyQualifiedName = new AttrString(FULLY_QUALIFIED_NAME, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The type comes before the name in child order.
        return children(type, fullyQualifiedName);
    }

    public AttrEnum<Type> type() {
        return type;
    }

    public AttrString fullyQualifiedName() {
        return fullyQualifiedName;
    }
}
