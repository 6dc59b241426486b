/*
 * Refers to a table schema of an application, resolving names against the application's list of
 * table schemas.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

/**
 * A reference to a table schema of an application, by name or private.
 */
public class TableSchemaReferenceIr extends ReferenceIr<TableSchemaIr, AppIr> {

    public TableSchemaReferenceIr(Desc<String> refNameDesc, LocatedItem location) {
        super(refNameDesc, location, TableSchemaIr.class);
    }

    @Override
    protected TableSchemaIr lookupByName(AppIr provider, String refName) {
        // Looks the name up in tableSchemas. Without an application there is nothing to search,
        // and the result is null.
        return provider == null ? null : provider.tableSchemas().getByName(refName);
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        return newInstance(getDesc(), location);
    }

    /** Refers to the given table schema: by name if it has one, else privately. */
    public void setTableSchemaIr(TableSchemaIr tableSchema) {
        // Drops any existing binding first, as SchemaReferenceIr does, before storing the new
        // table schema.
        if (isBound()) {
            unbind();
        }
        setReferenced(tableSchema);
    }
}
