/*
 * Reuses all of DtmVariableSizedHeap's lookup and operations and changes only the storage it
 * makes, a FixedSizeHeap of the given capacity.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.melnodor.sb.runtime.FixedSizeHeap;
import com.melnodor.sb.runtime.VariableSizedHeap;

/**
 * The transactional-memory form of {@link FixedSizeHeap}: pushing into a full heap gives back its
 * smallest element.
 */
@Managed
public class DtmFixedSizeHeap extends DtmVariableSizedHeap {

    protected DtmFixedSizeHeap(@KeyField(fieldName="primaryNode") String primaryNode,
                               @KeyField(fieldName="engine") String engine,
                               @KeyField(fieldName="path") String path,
                               @KeyField(fieldName="partition") String partition) {
        super(primaryNode, engine, path, partition);
    }

    /**
     * @return the heap at the path, holding at most capacity elements, made if there is none yet
     */
    public static DtmFixedSizeHeap getOrCreate(String path, String partition, int capacity) {
        // The capacity counts only when the heap is first made; a heap already at the path keeps
        // the capacity it was made with.
        return getOrCreateMemory(DtmFixedSizeHeap.class, path, partition).init(capacity);
    }

    @Override
    VariableSizedHeap newHeap(int capacity) {
        // Called by init in place of the base class's unbounded storage.
        return new FixedSizeHeap(capacity);
    }
}
