/*
 * Holds the fixed description of one index (owning table, kind, key schema, index number and field
 * names) and answers the RuntimeIndex getters from it, leaving the scope-free cursor factories to
 * subclasses. Each cursor factory that takes a query scope drops the scope and calls the matching
 * scope-free factory. A subclass that implements only the scope-free factories therefore returns
 * the same cursor whatever scope is asked for.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Collections;
import java.util.List;

/**
 * Base of the runtime indexes: holds what describes the index. The cursor factories that take a
 * query scope use the ones without by default, for tables that live on one node only.
 */
public abstract class RuntimeIndexImpl implements RuntimeIndex {

    private final RuntimeTable table;
    private final IndexType type;
    private final Schema keySchema;
    private final int indexNum;
    private final List<String> indexFields;

    protected RuntimeIndexImpl(RuntimeTable table, IndexType type, Schema keySchema, int indexNum,
                               List<String> indexFields) {
        this.table = table;
        this.type = type;
        this.keySchema = keySchema;
        this.indexNum = indexNum;
        // A null field list becomes an empty list, so getIndexFields and toString never see null;
        // a non-null list is wrapped read-only, so callers of getIndexFields cannot change it
        // through what they get back.
        this.indexFields = indexFields == null ? Collections.<String>emptyList()
                                               : Collections.unmodifiableList(indexFields);
    }

    @Override
    public RuntimeTable getTable() {
        return table;
    }

    @Override
    public IndexType getType() {
        return type;
    }

    @Override
    public Schema getKeySchema() {
        return keySchema;
    }

    @Override
    public int getIndexNumber() {
        return indexNum;
    }

    @Override
    public List<String> getIndexFields() {
        return indexFields;
    }

    /**
     * The query scope is ignored in this and the next three factories; a subclass that depends on
     * scope must override them.
     */
    @Override
    public RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return createEqualityCursor();
    }

    @Override
    public RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return createInCursor();
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return createRangeCursor(dir);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return createAllRowsCursor(dir);
    }

    @Override
    public String toString() {
        // Index number 0 alone gets the "primary " prefix; index 0 on [id] prints as "primary ",
        // the type, " index 0 on [id]", while index 2 prints without the prefix.
        return (indexNum == 0 ? "primary " : "") + type + " index " + indexNum + " on " + indexFields;
    }
}
