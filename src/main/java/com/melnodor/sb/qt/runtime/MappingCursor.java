/*
 * Sits in front of a cursor on a table with another field layout, so callers work in this table's
 * layout throughout. Keys going in, through the three setup methods and deleteByKeyFromTable, are
 * converted with toTarget, and rows coming out of next are converted with toThis.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

/**
 * A cursor on a table of another layout: keys are mapped to the target's layout, rows back to
 * this table's layout.
 */
public class MappingCursor extends ChainingCursor {
    private final FieldTransformer toThis;
    private final FieldTransformer toTarget;

    public MappingCursor(RuntimeCursor rc, FieldTransformer toThis, FieldTransformer toTarget) {
        super(rc);
        this.toThis = toThis;
        this.toTarget = toTarget;
    }

    @Override
    public DataClassBase next() throws EvalException {
        DataClassBase row = super.next();
        // The null that ends the rows passes through without conversion.
        return row == null ? null : toThis.transform(row);
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        DataClassBase row = super.next(slotIndices);
        return row == null ? null : toThis.transform(row);
    }

    @Override
    public void setup(DataClassBase key) {
        super.setup(toTarget.transform(key));
    }

    @Override
    public void setup(DataClassBase[] keys) {
        // A new array of the same length is built, so the caller's array is left unchanged and the
        // key order is kept; an empty array stays empty.
        DataClassBase[] mapped = new DataClassBase[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            mapped[i] = toTarget.transform(keys[i]);
        }
        getChild().setup(mapped);
    }

    @Override
    public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper, int upperPrefix) {
        // Only the bound rows are converted; the prefix counts pass through unchanged.
        super.setup(toTarget.transform(lower), lowerPrefix, toTarget.transform(upper), upperPrefix);
    }

    @Override
    public void deleteByKeyFromTable(DataClassBase key, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        // The key is converted first, so the target table receives a key in its own layout.
        super.deleteByKeyFromTable(toTarget.transform(key), queryScope);
    }
}
