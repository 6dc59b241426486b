/*
 * Holds what CREATE TABLE declared, for later steps to read. The table schema may be null for a
 * table bound by a module reference; the getters then give a null row schema and no indexes.
 * Storage defaults to heap and changes only through setStorageMethod. setInput marks the table as
 * an input and refuses one that has a connection parameter.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.List;

/**
 * What CREATE TABLE says of a table: its table schema (row schema and indexes), the name of that
 * schema, where the table is kept, its parameters and whether it is an input table. A table
 * declared without a schema is bound by the module reference that uses the module.
 */
public class SSQLTableDefinition {

    private final TableSchema tableSchema;
    private final LocatedString tableSchemaName;
    private final SSQLParameterList params;
    /**
     * Heap unless setStorageMethod names another kind of storage.
     */
    private StorageMethod storageMethod = StorageMethod.HEAP;
    private boolean input;

    public SSQLTableDefinition(TableSchema tableSchema, LocatedString tableSchemaName, SSQLParameterList params) {
        this.tableSchema = tableSchema;
        this.tableSchemaName = tableSchemaName;
        this.params = params;
    }

    /**
     * Sets where the table is kept, from its name: memory (or heap), disk, or transactional memory.
     *
     * @throws SSQLException for any other name
     */
    public void setStorageMethod(LocatedString name) throws SSQLException {
        // Case and spaces are normalized first. Example: "transactional memory" becomes
        // "TRANSACTIONAL_MEMORY", and "Memory" becomes "MEMORY", which maps to heap.
        String s = name.getString().toUpperCase().replace(' ', '_');
        if (s.equals("MEMORY") || s.equals("HEAP")) {
            storageMethod = StorageMethod.HEAP;
        } else if (s.equals("DISK")) {
            storageMethod = StorageMethod.DISK;
        } else if (s.equals("TRANSACTIONAL_MEMORY") || s.equals("TRANSACTIONAL")) {
            storageMethod = StorageMethod.TRANSACTIONAL_MEMORY;
        } else {
            // An unknown name fails at the name's own location and leaves the storage as it was.
            throw new SSQLException(Msg.format("Unknown table storage {0}", name), name);
        }
    }

    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    /**
     * @return true if the statement gives the table a schema
     */
    public boolean isDefined() {
        return tableSchema != null;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    public LocatedString getTableSchemaName() {
        return tableSchemaName;
    }

    public Schema getRowSchema() {
        // Null when the table has no schema.
        return tableSchema == null ? null : tableSchema.getSchema();
    }

    /**
     * @return the indexes, the primary one first; empty for a table without schema
     */
    public List<TableIndex> getKeys() {
        return tableSchema == null ? Collections.<TableIndex>emptyList() : tableSchema.getIndexes();
    }

    public SSQLParameterList getParams() {
        return params;
    }

    public boolean isInput() {
        return input;
    }

    /**
     * Makes the table an input table of the module, bound to a table of the module reference.
     *
     * @throws SSQLException if the table is connected to an outside source
     */
    public void setInput() throws SSQLException {
        // params may be null when CREATE TABLE gave no parameters; there is then no connection to
        // refuse.
        if (params != null && params.get("connection") != null) {
            throw new SSQLException("An input table can not have a connection", params.get("connection"));
        }
        // Set only after the check, so a refused table stays a non-input table.
        input = true;
    }
}
