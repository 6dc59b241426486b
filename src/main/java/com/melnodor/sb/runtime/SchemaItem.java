/*
 * Gives an application schema that has no name of its own a place among the application's items,
 * under the name it is given.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedString;

/**
 * A schema of an application that has no name of its own, kept under a made-up name.
 */
public class SchemaItem extends PortableItem {
    private final Schema schema;

    public SchemaItem(App app, LocatedString name, Schema schema) {
        super(app, name, null);
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public String describeType() {
        return "schema";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        // Visitors reach it through visitUnnamedSchema.
        visitor.visitUnnamedSchema(this, visitContext);
    }
}
