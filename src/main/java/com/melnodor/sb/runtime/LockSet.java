/*
 * An application item that holds the key schema of a set of locks, one lock per key value. Beyond
 * PortableItem it adds only that schema, the "lock set" type name, and dispatch to the visitor's
 * visitLockSet.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedString;

/**
 * A set of locks of an application, one per value of its key schema; lock and unlock operators
 * take and release them.
 */
public class LockSet extends PortableItem {
    private final Schema keySchema;

    public LockSet(App app, LocatedString name, Schema keySchema, String description) {
        super(app, name, description);
        this.keySchema = keySchema;
    }

    /**
     * @return the schema of the keys of the locks
     */
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public String describeType() {
        return "lock set";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitLockSet(this, visitContext);
    }
}
