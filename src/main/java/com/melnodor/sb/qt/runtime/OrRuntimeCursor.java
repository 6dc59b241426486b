/*
 * Extends UnionRuntimeCursor and decides duplicates in isDuplicate by remembering every candidate
 * row by identity. The same row object found by two terms is therefore returned once, while two
 * distinct but equal rows both pass. reset forgets the rows seen so far.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The rows matching any of several lookups (the terms of an OR); a row that several terms find is
 * returned once.
 */
public class OrRuntimeCursor extends UnionRuntimeCursor {
    private final Set<DataClassBase> seen =
            Collections.newSetFromMap(new IdentityHashMap<DataClassBase, Boolean>());

    public OrRuntimeCursor(RuntimeCursor[] cursors) {
        super(cursors);
    }

    @Override
    protected boolean isDuplicate(DataClassBase candidate) {
        // Set.add returns false when the row is already there, which marks a duplicate; a first
        // sighting is recorded by the same call.
        return !seen.add(candidate);
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        // After reset, rows already returned may be returned again.
        seen.clear();
    }
}
