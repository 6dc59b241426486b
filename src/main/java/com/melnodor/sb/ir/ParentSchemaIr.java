/*
 * A schema reference kept in the "schema" attribute that stands for one entry in a schema's list
 * of parents; the second constructor builds one already naming its parent.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * A schema that another schema extends.
 */
@ElementDescriptor(name = "parent-schema")
public class ParentSchemaIr extends SchemaReferenceIr {
    private static final Desc<String> SCHEMA = new Desc<String>("schema").identifier().xmlAttr();

    public ParentSchemaIr(LocatedItem location) {
        super(SCHEMA, location);
    }

    /** A parent referred to by name. */
    public ParentSchemaIr(LocatedItem location, LocatedString name) {
        this(location);
        setRefName(name);
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        // Returns this subclass, so a copy made through newEmptyCopy stays a parent-schema element
        // rather than a plain reference.
        return new ParentSchemaIr(location);
    }
}
