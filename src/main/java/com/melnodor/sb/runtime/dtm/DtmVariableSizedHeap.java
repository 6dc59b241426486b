/*
 * Looks up a heap's transactional memory by path and partition, gives it storage once through
 * init, and forwards the heap calls to that storage. newHeap is the one hook a subclass overrides
 * to change the kind of storage.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.melnodor.sb.runtime.VariableSizedHeap;

/**
 * The transactional-memory form of {@link VariableSizedHeap}: one heap per node, engine and path
 * (the operator's), found again by {@link #getOrCreate(String, String, int)}.
 */
@Managed
public class DtmVariableSizedHeap extends TransactionalMemory {
    private VariableSizedHeap heap;

    protected DtmVariableSizedHeap(@KeyField(fieldName="primaryNode") String primaryNode,
                                   @KeyField(fieldName="engine") String engine,
                                   @KeyField(fieldName="path") String path,
                                   @KeyField(fieldName="partition") String partition) {
        super(primaryNode, engine, path, partition);
    }

    /**
     * @return the heap at the path, made with the initial size if there is none yet
     */
    public static DtmVariableSizedHeap getOrCreate(String path, String partition, int initialSize) {
        return getOrCreateMemory(DtmVariableSizedHeap.class, path, partition).init(initialSize);
    }

    /** Gives a heap found or created without elements its storage. */
    <T extends DtmVariableSizedHeap> T init(int size) {
        // Only a heap without storage gets it, so the size of the first call wins and later calls
        // keep the existing elements.
        if (heap == null) {
            heap = newHeap(size);
        }
        // The unchecked cast lets DtmFixedSizeHeap.getOrCreate return its own type from the same
        // init.
        @SuppressWarnings("unchecked")
        T t = (T) this;
        return t;
    }

    /**
     * @return the storage of a new heap
     */
    VariableSizedHeap newHeap(int size) {
        return new VariableSizedHeap(size);
    }

    /** @see VariableSizedHeap#push(Object) */
    public Object push(Object o) {
        // These calls need init to have run first, since the storage is made there.
        return heap.push(o);
    }

    public Object getTop() {
        return heap.getTop();
    }

    public Object getBottom() {
        return heap.getBottom();
    }

    public Object pop() {
        return heap.pop();
    }
}
