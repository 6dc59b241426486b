/*
 * Adds a lock set named by the statement, keyed by tuples of the given schema, at the statement's
 * location.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.util.LocatedString;

/**
 * CREATE LOCKSET name (key schema): a lock set whose locks are keyed by tuples of the schema.
 */
public class SSQLCreateLockSet extends SSQLStatement {

    private final String name;
    private final Schema keySchema;

    public SSQLCreateLockSet(String name, Schema keySchema) {
        this.name = name;
        this.keySchema = keySchema;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // The name takes the statement's location, so errors about the lock set point at the
        // statement.
        LockSet ls = new LockSet(app, LocatedString.wrap(name, this), keySchema, null);
        ls.setLocation(getLocation());
        app.addItem(ls);
    }
}
