/*
 * Defines the life cycle and default behaviour shared by every table cursor. Subclasses must
 * supply next and getConcreteRuntimeTable; everything else has a default that either does nothing
 * or throws UnsupportedOperationException, so each kind of cursor overrides only the lookups and
 * operations it supports. The state kept here is the read transaction from register, the deadlock
 * node captured at reset, and a flag that makes materialize call materializeImpl until it has
 * succeeded once.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Set;

/**
 * A cursor over the rows of a table. It is created by an index (or wraps another cursor), set up
 * with its keys, registered with the table, read with {@link #next()} until that returns null,
 * and unregistered. When the table is about to be modified under an open read cursor, the table's
 * {@link MaterializationManager} has the cursor {@link #materialize() materialize} the rows it has
 * yet to return.
 */
public abstract class RuntimeCursor {

    /** Passed to {@link #next(int[])} to ask for every field of the row. */
    public static final int[] ALL_INDICES = new int[0];

    /**
     * Set by register and null before that.
     */
    private ReadTransaction readTransaction;
    private DeadlockNode deadlockNode;
    /**
     * True once materializeImpl has reported success; reset clears it, so a restarted cursor can
     * be materialized again.
     */
    private boolean materialized;

    protected RuntimeCursor() {
    }

    /**
     * @return the next row, or null when there are no more
     */
    public abstract DataClassBase next() throws EvalException;

    /**
     * Like {@link #next()}, but only the fields in slotIndices need to be filled in.
     */
    public DataClassBase next(int[] slotIndices) throws EvalException {
        // The default ignores the slot list and fills in the whole row, which always satisfies a
        // caller that asked for fewer fields.
        return next();
    }

    /**
     * @return the table whose rows this cursor returns
     */
    public abstract RuntimeTableImpl<?> getConcreteRuntimeTable();

    /**
     * Called when the cursor is registered with its table, before {@link #register}. Starts the
     * cursor over.
     */
    public void reset() throws EvalException {
        materialized = false;
        // Captures DeadlockNode.getCurrentNode() at the time of the reset; getDeadlockNode returns
        // this value until the next reset.
        deadlockNode = DeadlockNode.getCurrentNode();
    }

    /**
     * Hands the cursor the read transaction it reads in; null for modify cursors and for tables
     * that have none.
     */
    public void register(ReadTransaction rtxn) {
        this.readTransaction = rtxn;
    }

    /**
     * @return the read transaction given at registration, or null
     */
    public ReadTransaction getReadTransaction() {
        return readTransaction;
    }

    /**
     * @return the node of the thread that registered this cursor
     */
    public DeadlockNode getDeadlockNode() {
        return deadlockNode;
    }

    /** Equality lookup: the rows whose key equals the key fields of key. */
    public void setup(DataClassBase key) {
        // All three setup overloads refuse by default. A cursor overrides the one matching its
        // kind of lookup, and calling another overload fails at once with the class name in the
        // message.
        throw new UnsupportedOperationException(getClass().getName() + " takes no key");
    }

    /** IN lookup: the rows whose key equals the key fields of one of keys. */
    public void setup(DataClassBase[] keys) {
        throw new UnsupportedOperationException(getClass().getName() + " takes no key list");
    }

    /**
     * Range lookup: the rows whose first lowerPrefix key fields are at or above those of lower and
     * whose first upperPrefix key fields are at or below those of upper.
     */
    public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper, int upperPrefix) {
        throw new UnsupportedOperationException(getClass().getName() + " takes no range");
    }

    /**
     * Deletes the row that {@link #next()} returned last from the table.
     */
    public void deleteCurrent() throws EvalException {
        throw new UnsupportedOperationException(getClass().getName() + " cannot delete");
    }

    /**
     * Deletes the row with the primary key of key from the table, without telling the table's
     * listeners.
     */
    public void deleteByKeyFromTable(DataClassBase key, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        // Goes straight to the table's deleteImpl, which lets wrappers such as SortCursor delete a
        // row they are holding in a buffer.
        getConcreteRuntimeTable().deleteImpl(key, queryScope);
    }

    /**
     * Drops the cursor's position; the cursor returns no more rows until it is reset.
     */
    public void clearCursor() throws EvalException {
    }

    /**
     * @return true if a row returned is overwritten by the following call to next
     */
    public boolean hasTransientResults() {
        return false;
    }

    /** Reloads row from the table's storage, where rows are copies. */
    public void refreshRow(DataClassBase row) {
    }

    /**
     * @return the storage slots of the named fields, or {@link #ALL_INDICES}
     */
    public int[] translateToIndices(Set<String> requiredFields) {
        // Returning ALL_INDICES tells callers to fall back to reading whole rows.
        return ALL_INDICES;
    }

    /** Adds the storage slots that this cursor needs to read to retVal. */
    public void collectNeededFields(Set<Integer> retVal) {
    }

    /**
     * Copies the rows still to be returned, so that the table may change under the cursor.
     * Materializing twice does nothing more.
     */
    public final void materialize() throws EvalException {
        if (!materialized) {
            // A false result leaves the flag clear, so a later call tries again; only success is
            // remembered. A cursor that keeps the default materializeImpl is therefore retried on
            // every call.
            materialized = materializeImpl();
        }
    }

    /**
     * @return true if the rows still to be returned no longer depend on the table
     */
    public boolean materializeImpl() {
        // The default claims nothing was copied; a subclass returns true only once its remaining
        // rows no longer depend on the table.
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
