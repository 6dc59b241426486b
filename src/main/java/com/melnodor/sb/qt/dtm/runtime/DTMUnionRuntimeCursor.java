/*
 * An abstract cursor that merges several DTM sub-cursors into one. Calls to register, reset and
 * clearCursor go to every sub-cursor in turn. Reading rows goes through
 * createManagedObjectIterator, which returns all rows of the first sub-cursor, then all rows of
 * the next, and so on. The cursors array is never assigned in this class. register,
 * getConcreteRuntimeTable and getCursor need it set, while reset and clearCursor accept it being
 * null.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.google.common.collect.Iterators;
import com.melnodor.sb.qt.runtime.DoubleBufferingCursor;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Iterator;

/**
 * Base class for union cursors.
 */
abstract class DTMUnionRuntimeCursor extends DTMCursor implements DoubleBufferingCursor {
    /**
     * The sub-cursors we're unioning
     */
    protected DTMCursor cursors[];

    /**
     * hasTransientResults() returns this value unchanged, and nothing in this class ever sets it.
     */
    protected boolean hasTransientResults;
    
    /**
     * This is an index into cursors, read by getCurrentCursor. Only reset writes to it here,
     * always setting it to 0.
     */
    private int currentCursor=0;
    
    public DTMUnionRuntimeCursor(DTMTable table, DTMIndex idx, QueryScope qs) {
        super(table, idx, qs);
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        // The check runs only when assertions are enabled. Without them, the first sub-cursor's
        // table is returned even if the sub-cursors use different tables.
        assert(allCursorsSameTable());
        return cursors[0].getConcreteRuntimeTable();
    }

    private boolean allCursorsSameTable() {
        // The tables are compared by reference (!=), not with equals.
        RuntimeTable t = cursors[0].getConcreteRuntimeTable();
        for (int i=1; i<cursors.length; ++i) {
            if (t != cursors[i].getConcreteRuntimeTable()){
                return false;
            }
        }
        return true;
    }

    @Override
    public void register(ReadTransaction rtxn) {
        for (RuntimeCursor cursor : cursors) {
            cursor.register(rtxn);
        }
    }
    
    @Override
    public void reset() throws EvalException {
        // The null guard lets reset run before the sub-cursors exist. register has no such guard.
        if (this.cursors != null) {
            for (RuntimeCursor cursor : cursors) {
                cursor.reset();
            }
        }
        currentCursor = 0;
    }
    
    @Override
    public void clearCursor() throws EvalException {
        if (this.cursors != null) {
            for (RuntimeCursor cursor : cursors) {
                assert(cursor!=null) : this;
                cursor.clearCursor();
            }
        }
    }

    @Override
    public void deleteCurrent() throws EvalException {
        super.deleteCurrent();
    }

    @Override
    public boolean hasTransientResults() {
        return hasTransientResults;
    }
    
    public RuntimeCursor getCursor(int i) {
        // When assertions are disabled, an index out of range fails on the array access instead.
        assert(i>=0 && i<cursors.length) : i;
        return cursors[i];
    }
    
    public boolean isDuplicate(DataClassBase candidate) {
        // by default no row is treated as a duplicate
        return false;
    }
    
    private RuntimeCursor getCurrentCursor() {
        return cursors[currentCursor];
    }

    @Override
    public void notifyRowMadeVisible() {
        throw new UnsupportedOperationException("not supported yet");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Iterator<ManagedObject> createManagedObjectIterator()
    {
        // Java cannot create a generic array, so a raw Iterator array is built instead. That is
        // why the method carries the unchecked suppression.
        Iterator<ManagedObject>[] iterators = new Iterator[cursors.length];
        for (int i = 0; i < iterators.length; i++) {
            iterators[i] = cursors[i].createManagedObjectIterator();
        }
        // The iterators are concatenated in array order and duplicates are not removed. A row
        // returned by two sub-cursors therefore appears twice.
        return Iterators.concat(iterators);
    }
}
