/*
 * Describes the element type of a list field as a field type of its own. The second constructor
 * fills it from an existing field type.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The element type of a list field, written as a nested element-type element.
 */
@ElementDescriptor(name = "element-type")
public class SchemaListElementTypeIr extends SchemaFieldTypeIr {

    public SchemaListElementTypeIr(LocatedItem location) {
        super(location);
    }

    /** An element type that is a copy of the given type. */
    public SchemaListElementTypeIr(LocatedItem location, SchemaFieldTypeIr type) {
        // Copying with set needs a fully built object, so it comes after the superclass
        // constructor.
        super(location);
        set(type);
    }
}
