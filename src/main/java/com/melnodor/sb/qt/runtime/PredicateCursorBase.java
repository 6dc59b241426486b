/*
 * Filters the rows of a child cursor through a predicate that subclasses supply: next keeps
 * pulling rows through ChainingCursor until checkPredicate accepts one or the child runs dry.
 * Subclasses may narrow which storage slots are read by overriding getSlotIndices. The static
 * helpers collect slot numbers into a set and turn that set into a sorted array for this purpose.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the generated cursors that pass on only the rows of their child for which the
 * generated {@link #checkPredicate} holds.
 */
public abstract class PredicateCursorBase extends ChainingCursor {

    public PredicateCursorBase(RuntimeCursor rc) {
        super(rc);
    }

    /**
     * @return true if row is to be returned
     */
    public abstract boolean checkPredicate(DataClassBase row) throws StreamBaseException;

    /**
     * @return the storage slots that the predicate reads, or {@link #ALL_INDICES}
     */
    public int[] getSlotIndices() {
        return ALL_INDICES;
    }

    @Override
    public DataClassBase next() throws EvalException {
        int[] slots = getSlotIndices();
        DataClassBase row;
        // The test is by identity with ALL_INDICES, the shared empty array, so only that exact
        // array means every field; any other array, even an empty one, is passed on as a slot
        // list.
        while ((row = (slots == ALL_INDICES ? super.next() : super.next(slots))) != null) {
            if (check(row)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        DataClassBase row;
        while ((row = super.next(slotIndices)) != null) {
            if (check(row)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Keeps an EvalException as it is and wraps any other StreamBaseException in one, because next
     * may only throw EvalException.
     */
    private boolean check(DataClassBase row) throws EvalException {
        try {
            return checkPredicate(row);
        } catch (EvalException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    public static Set<Integer> newIntHash() {
        return new HashSet<Integer>();
    }

    /**
     * @return the members of set, ascending
     */
    public static int[] toIntArray(Set<Integer> set) {
        int[] ret = new int[set.size()];
        int i = 0;
        for (Integer v : set) {
            ret[i++] = v;
        }
        // The set's iteration order is unspecified, so the sort makes the result ascending: {7, 2,
        // 5} gives [2, 5, 7].
        java.util.Arrays.sort(ret);
        return ret;
    }
}
