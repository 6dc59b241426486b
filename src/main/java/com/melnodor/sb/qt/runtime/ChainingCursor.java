/*
 * Base for cursors that wrap another cursor. Every overridden cursor and table operation except
 * toString is forwarded unchanged to the child given at construction. A subclass overrides only
 * the calls whose behaviour it changes and reaches the wrapped cursor through getChild().
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Set;

/**
 * A ChainingCursor is and looks like a "normal" cursor.  It does not
 * create new rows, it delegates all its cursor and table requests to
 * a "child" cursor.
 */
public abstract class ChainingCursor extends RuntimeCursor {
    /**
     * Set once in the constructor and never reassigned.
     */
    private RuntimeCursor child;
    
    public ChainingCursor(RuntimeCursor rc) {
        // This check is only an assert, so it runs only when assertions are enabled.
        assert rc != null;
        child = rc;
    }

    @Override
    public int[] translateToIndices(Set<String> requiredFields) {
        return child.translateToIndices(requiredFields);
    }

    @Override
    public void collectNeededFields(Set<Integer> retVal) {
        child.collectNeededFields(retVal);
    }

    @Override
    public void deleteByKeyFromTable(DataClassBase key, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        child.deleteByKeyFromTable(key, queryScope);
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        return child.getConcreteRuntimeTable();
    }

    @Override
    public void clearCursor() throws EvalException {
        child.clearCursor();
    }

    @Override
    public void deleteCurrent() throws EvalException {
        child.deleteCurrent();
    }

    @Override
    public DeadlockNode getDeadlockNode() {
        return child.getDeadlockNode();
    }   

    @Override
    public void reset() throws EvalException {
        child.reset();
    }

    @Override
    public DataClassBase next() throws EvalException {
        // Returns the child's row object as it is, with no copying or conversion at this level.
        return child.next();
    }

    @Override
    public void refreshRow(DataClassBase row) {
        child.refreshRow(row);
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        return child.next(slotIndices);
    }
    
    /** 
     * Get the underlying child cursor.  NB, we don't allow creation of
     * a chaining cursor with no child cursor
     */
    protected RuntimeCursor getChild(){
        return child;
    }

    @Override
    public boolean hasTransientResults() {
        return child.hasTransientResults();
    }

    @Override
    public String toString() {
        // Nesting prints recursively, so a wrapper around a wrapper around a base cursor prints
        // Outer(Inner(base)).
        return getClass().getName() + "(" + child.toString() + ")";
    }

    /**
     * The bounds and prefix counts reach the child unchanged, so the wrapped cursor decides how
     * they are interpreted.
     */
    @Override
    public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper,
		      int upperPrefix)
    {
	child.setup(lower, lowerPrefix, upper, upperPrefix);
    }

    @Override
    public void setup(DataClassBase dcb)
    {
	child.setup(dcb);
    }

    @Override
    public void register(ReadTransaction rtxn)
    {
	// Registration goes to the child, so the read transaction tracks the wrapped cursor rather
	// than this wrapper.
	child.register(rtxn);
    }

    @Override
    public boolean materializeImpl()
    {
	return child.materializeImpl();
    }    
}
