/*
 * Holds what CREATE MATERIALIZED WINDOW declares: a name and a window source fixed at
 * construction, plus a storage method that stays HEAP unless setStorageType is called.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.util.LocUtil;

/**
 * What CREATE MATERIALIZED WINDOW says: the name, the stream and windows the table holds the
 * tuples of, and where it is kept.
 */
public class SSQLMaterializedWindowDefinition {

    private final String name;
    private final SSQLWinSourceDecl source;
    private StorageMethod storageMethod = StorageMethod.HEAP;

    public SSQLMaterializedWindowDefinition(String name, SSQLWinSourceDecl source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public SSQLWinSourceDecl getSource() {
        return source;
    }

    /**
     * @return where the table is kept
     */
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    /**
     * Sets where the table is kept, named as in CREATE TABLE.
     */
    public void setStorageType(AST type) throws SSQLException {
        // A blank table definition is used only to read the storage name by CREATE TABLE's rules;
        // if it throws, storageMethod keeps its previous value because the assignment comes last.
        SSQLTableDefinition def = new SSQLTableDefinition(null, null, null);
        def.setStorageMethod(LocUtil.wrap(type));
        storageMethod = def.getStorageMethod();
    }
}
