/*
 * Immutable record of one imported schema, used as a value: equality and hashing follow the schema
 * and its source.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedItem;

import java.util.Objects;

/**
 * An imported named schema: the schema, the item that declares it (for locations) and where it
 * is imported from. Two wrappers are equal for the same schema from the same place.
 */
public class SchemaWrapper implements IAppItemWrapper {
    private final Schema schema;
    private final LocatedItem item;
    private final String importedFrom;

    public SchemaWrapper(Schema schema, LocatedItem item, String importedFrom) {
        this.schema = schema;
        this.item = item;
        this.importedFrom = importedFrom;
    }

    public Schema getSchema() {
        return schema;
    }

    public LocatedItem getItem() {
        return item;
    }

    @Override
    public String getImportedFrom() {
        return importedFrom;
    }

    @Override
    public boolean equals(Object o) {
        // The declaring item is left out of equality, so two wrappers that differ only in item are
        // equal and a hash set keeps whichever was added first; hashCode uses the same two fields
        // to stay consistent.
        return o instanceof SchemaWrapper && Objects.equals(((SchemaWrapper) o).schema, schema)
                && Objects.equals(((SchemaWrapper) o).importedFrom, importedFrom);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, importedFrom);
    }

    @Override
    public String toString() {
        return schema + " from " + importedFrom;
    }
}
