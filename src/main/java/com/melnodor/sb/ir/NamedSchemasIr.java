/*
 * Holds the named schemas of an application and answers schema lookups from its own members,
 * returning the first schema with the given name or null.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

/**
 * The named schemas of an application, written inside a named-schemas element. They resolve
 * schema names among themselves.
 */
public class NamedSchemasIr extends NamedListIr<SchemaIr> implements SchemaIrProvider {
    private static final ListDesc<SchemaIr> SCHEMAS = ListDesc.create("named-schemas", SchemaIr.class);

    public NamedSchemasIr(LocatedItem location) {
        super(SCHEMAS, location);
    }

    @Override
    public SchemaIr getSchemaIr(CharSequence schemaName) {
        // A null name gives null.
        return getByName(schemaName);
    }
}
