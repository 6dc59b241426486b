/*
 * Materialization policy for DTM tables in which every registration, check and notification hook
 * is empty and materializeOrBlock materializes the given cursor at once. No read or modify cursor
 * is tracked, so nothing here waits on another cursor.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTMMaterializationManager extends MaterializationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DTMMaterializationManager.class);

    public DTMMaterializationManager(RuntimeTableImpl<?> runtimeTable) {
        super(runtimeTable);
    }

    @Override
    protected void checkModuleLockSynchronized() {
    }

    @Override
    protected void checkUpstreamMaterialization() {
    }

    @Override
    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
    }

    @Override
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
    }

    @Override
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
    }

    @Override
    protected void notifyWaitersOfMaterialization() {
    }

    @Override
    protected boolean materializeOrBlock(RuntimeCursor rc) throws EvalException {
        // Calls materialize directly and returns true; no other cursor is consulted, as the
        // registration methods above keep no record.
        rc.materialize();
        return true;
    }

}
