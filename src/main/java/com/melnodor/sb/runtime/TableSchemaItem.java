/*
 * Wraps a TableSchema as a named, described item of an application, so it is listed and visited
 * with the other items; visit hands it to the visitor's visitTableSchema along with the caller's
 * context.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * A named table schema of an application: a row schema with its indexes, which tables may be
 * declared with.
 */
public class TableSchemaItem extends PortableItem {
    private final TableSchema tableSchema;

    public TableSchemaItem(App app, LocatedString name, TableSchema tableSchema, String description) {
        super(app, name, description);
        this.tableSchema = tableSchema;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    @Override
    public String describeType() {
        return "table schema";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitTableSchema(this, visitContext);
    }
}
