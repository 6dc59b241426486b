/*
 * Serves the cursors of an in-memory index over an IndexStore that each subclass supplies per
 * cursor through getStore. A cursor is created for one mode and receives its key, keys or range
 * through the matching setup. It opens its iterator only on the first call to next, so rows added
 * before that call are seen. Deleting through a cursor removes the current row from its store
 * through the iterator and then from the table's other indexes. reset drops the iterator so that
 * the next call reopens it, and clearCursor makes next return null until reset.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.google.common.collect.Iterators;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An index of an in-memory table. The rows live in an {@link IndexStore}; the cursors read the
 * store lazily and delete through it, removing the row from the table's other indexes too.
 */
public abstract class MemoryRuntimeIndex extends RuntimeIndexImpl {

    protected MemoryRuntimeIndex(RuntimeTable table, IndexType type, Schema keySchema, int indexNum,
                                 List<String> indexFields) {
        super(table, type, keySchema, indexNum, indexFields);
    }

    /**
     * @return the store that the given cursor reads and deletes from
     */
    protected abstract IndexStore<DataClassBase> getStore(RuntimeCursor cursor);

    public abstract void add(DataClassBase row) throws EvalException;

    /** Removes this very row from this index only. */
    public abstract void removeThis(DataClassBase row);

    public abstract void clear();

    public abstract int size();

    /** Every row, in index order. */
    public abstract Iterator<DataClassBase> iterator();

    /**
     * Removes row from every other index of the table. Generated indexes override this with
     * direct calls.
     */
    public void deleteOtherIndexes(DataClassBase row) throws EvalException {
        ((MemoryRuntimeTable<?>) getTable()).deleteOtherIndexes(getIndexNumber(), row);
    }

    @Override
    public RuntimeCursor createEqualityCursor() {
        return new MemoryCursor(Mode.EQUALITY, Direction.NONE);
    }

    @Override
    public RuntimeCursor createInCursor() {
        return new MemoryCursor(Mode.IN, Direction.NONE);
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir) {
        return new MemoryCursor(Mode.RANGE, dir);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir) {
        return new MemoryCursor(Mode.ALL, dir);
    }

    private enum Mode { EQUALITY, IN, RANGE, ALL }

    /**
     * Cursor over this index. The rows are looked up on the first call to next.
     */
    private final class MemoryCursor extends RuntimeCursor {
        private final Mode mode;
        private final Direction dir;
        /**
         * Holds the equality key, or the lower bound in RANGE mode.
         */
        private DataClassBase key;
        private DataClassBase[] keys;
        private DataClassBase upper;
        private int lowerPrefix;
        private int upperPrefix;
        private Iterator<DataClassBase> it;
        private DataClassBase current;
        /**
         * Set by clearCursor; while it is set, next returns null until reset clears it.
         */
        private boolean cleared;

        MemoryCursor(Mode mode, Direction dir) {
            this.mode = mode;
            this.dir = dir;
        }

        @Override
        public void setup(DataClassBase key) {
            // Each setup belongs to one mode; with assertions off, a mismatched setup only stores
            // values that open never reads.
            assert mode == Mode.EQUALITY : mode;
            this.key = key;
        }

        @Override
        public void setup(DataClassBase[] keys) {
            assert mode == Mode.IN : mode;
            this.keys = keys;
        }

        @Override
        public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper, int upperPrefix) {
            assert mode == Mode.RANGE : mode;
            this.key = lower;
            this.lowerPrefix = lowerPrefix;
            this.upper = upper;
            this.upperPrefix = upperPrefix;
        }

        private Iterator<DataClassBase> open() {
            // The store is fetched when the cursor opens, after setup, so the subclass can choose
            // the store per cursor.
            IndexStore<DataClassBase> store = getStore(this);
            switch (mode) {
            case EQUALITY:
                return store.find(key);
            case RANGE:
                return store.range(key, lowerPrefix, upper, upperPrefix, dir);
            case IN: {
                // one lookup per distinct key
                List<Iterator<DataClassBase>> its = new ArrayList<Iterator<DataClassBase>>(keys.length);
                // Duplicate keys are skipped by the identity of the first row found, because equal
                // keys reach the same bucket and so the same first row. For example, keys {k, k,
                // m} give two finds, one for k and one for m; keys with no rows add nothing.
                Set<DataClassBase> seen =
                        Collections.newSetFromMap(new IdentityHashMap<DataClassBase, Boolean>());
                for (DataClassBase k : keys) {
                    DataClassBase first = store.get(k);
                    if (first != null && seen.add(first)) {
                        its.add(store.find(k));
                    }
                }
                // The finds are made here, but their rows are read lazily, one iterator after
                // another.
                return Iterators.concat(its.iterator());
            }
            default:
                // Covers ALL mode, the only case left.
                return store.all(dir);
            }
        }

        @Override
        public DataClassBase next() {
            if (cleared) {
                return null;
            }
            if (it == null) {
                it = open();
            }
            // At the end current becomes null, so a deleteCurrent after that does nothing.
            current = it.hasNext() ? it.next() : null;
            return current;
        }

        @Override
        public void deleteCurrent() throws EvalException {
            if (current != null) {
                // The row leaves this store through the iterator first, which keeps the walk in
                // place, and only then is it removed from the other indexes.
                it.remove();
                deleteOtherIndexes(current);
                // Clearing current makes a second deleteCurrent without a call to next do nothing.
                current = null;
            }
        }

        @Override
        public void reset() throws EvalException {
            super.reset();
            // Dropping the iterator makes the next call to next reopen the store from the setup
            // values, which stay set.
            it = null;
            current = null;
            cleared = false;
        }

        @Override
        public void clearCursor() {
            cleared = true;
            // The cleared flag already makes next return null; current is also reset so that
            // deleteCurrent does nothing.
            it = Collections.<DataClassBase>emptyIterator();
            current = null;
        }

        @Override
        public RuntimeTableImpl<?> getConcreteRuntimeTable() {
            // Casts the owning table, which must be a RuntimeTableImpl.
            return (RuntimeTableImpl<?>) getTable();
        }

        @Override
        public String toString() {
            return mode + " cursor on " + MemoryRuntimeIndex.this;
        }
    }
}
