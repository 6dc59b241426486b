/*
 * A field type that differs from its base only in its element name, so a function's return type
 * nests as its own element.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.LocatedItem;

/**
 * The return type of a function field, written as a nested return-type element.
 */
@ElementDescriptor(name = "return-type")
public class ReturnTypeIr extends SchemaFieldTypeIr {

    public ReturnTypeIr(LocatedItem location) {
        super(location);
    }

    /** A return type that is a copy of the given type, located where it is. */
    public ReturnTypeIr(SchemaFieldTypeIr type) {
        // The given type also serves as the location of the new one.
        super(type);
        set(type);
    }
}
