/*
 * Declares what a table index offers: a description of its key and factories for equality, IN,
 * range and all-rows cursors, each also available bound to a query scope. A cursor from a factory
 * still needs the matching RuntimeCursor.setup call and registration with the table before it is
 * read.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

/**
 * An index of a runtime table: it creates the cursors that find rows by key. Keys are rows of the
 * table whose key fields are filled in.
 */
public interface RuntimeIndex {

    RuntimeTable getTable();

    IndexType getType();

    /** The schema of the key. */
    Schema getKeySchema();

    /** The position of this index in its table; 0 is the primary index. */
    int getIndexNumber();

    /** The names of the key fields, in key order. */
    List<String> getIndexFields();

    RuntimeCursor createEqualityCursor();

    RuntimeCursor createInCursor();

    RuntimeCursor createRangeCursor(Direction dir);

    RuntimeCursor createAllRowsCursor(Direction dir);

    RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope queryScope);

    RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope queryScope);

    RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope);

    RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope);
}
