/*
 * Represents one annotation as a named IR element written as "annotation"; it carries nothing but
 * its name, and visit hands it to the visitor's acceptElement.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * An annotation of an application, by name.
 */
@ElementDescriptor(name = "annotation")
public class AnnotationIr extends NamedIrObj {

    public AnnotationIr(LocatedItem location) {
        super(location);
    }

    /**
     * Builds an annotation with no source location, then sets its name through the inherited name
     * attribute.
     */
    public AnnotationIr(String name) {
        this(Location.NOWHERE);
        name().set(name);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }
}
