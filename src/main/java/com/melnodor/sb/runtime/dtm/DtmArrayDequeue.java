/*
 * Keeps a double-ended queue of DataClassBase values in a circular array, with each value held in
 * its own ManagedHolder. head indexes the first element and tail the last, both inclusive, and
 * size counts the occupied slots. Adds move head back or tail forward with wraparound, and when
 * the array is full, expandArray doubles it and straightens it before the add completes. Every
 * mutation bumps modCount, which the iterator checks for changes and which also names each new
 * holder. getOrCreate finds or creates the dequeue by path, and destroy deletes its holders before
 * the dequeue itself.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByValue;
import com.kabira.platform.annotation.KeyField;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * provides Transaction safe ArrayDequeue. 
 * 
 *
 */
@SuppressWarnings("all")
public class DtmArrayDequeue extends  TransactionalMemory implements Iterable<DataClassBase> {
    private static final int MIN_CAPACITY = 10;
    /**
     * Wraps one value in its own managed object so it can occupy an array slot; the slot is set to
     * null whenever its holder is deleted or moved.
     */
    private static class ManagedHolder extends  TransactionalMemory {
        @ByValue DataClassBase dataClassBase;
        private ManagedHolder(String path, String partition ) {
            super(path, partition);
        }
    }
    /**
     * Circular storage where slots outside head..tail, counted with wraparound, are null;
     * assertNull checks this before each store.
     */
    private  ManagedHolder[] elements;
    private int head;
    private int tail;
    private int size;
    /**
     * Counts mutations; the iterator compares it to detect changes, and its value when a holder is
     * created becomes that holder's path suffix.
     */
    private int modCount;
        
    public DtmArrayDequeue(String path, String partition, int initialCapacity) {
        super(path, partition);
        // Capacity never falls below MIN_CAPACITY, so a requested 0 or negative capacity still
        // gives 10 slots.
        elements      = new ManagedHolder[Math.max(MIN_CAPACITY, initialCapacity)];
        tail          = head = size = modCount = 0;
    }

    public DtmArrayDequeue(String path, String partition) {
        this(path, partition, MIN_CAPACITY);
    }

    // getOrCreate makes the dequeue through its key fields.
    protected DtmArrayDequeue(@KeyField(fieldName="primaryNode") String primaryNode,
                              @KeyField(fieldName="engine") String engine,
                              @KeyField(fieldName="path") String path,
                              @KeyField(fieldName="partition") String partition) {
        super(primaryNode, engine, path, partition);
        elements = new ManagedHolder[MIN_CAPACITY];
    }
    public static DtmArrayDequeue getOrCreate(String path, String partition) {
        return getOrCreateMemory(DtmArrayDequeue.class, path, partition);
    }
    public static void destroy(DtmArrayDequeue array) {
        // Holders are deleted first; the dequeue then goes through TransactionalMemory.delete,
        // which may leave it in place depending on its partition.
        array.removeAll();
        delete(array);
    }
    public boolean isEmpty() {
        return size == 0;
    }
    public int size() {
        return size;
    }
    public DataClassBase getFirst() {
        throwIfEmpty();
        return elements[head].dataClassBase;
    }
    public DataClassBase removeFirst() {
        throwIfEmpty();
        ManagedHolder holder = elements[head];
        // The value is read before its holder is deleted and the slot cleared.
        DataClassBase dcb = holder.dataClassBase;
        ManagedObject.delete(holder);
        elements[head] = null;
        --size;
        ++modCount;
        // head moves forward with wraparound, so with capacity 10, head 9 becomes 0. When size
        // reaches 0, head and tail stay where they are, and the next add resets tail to head.
        head = (head + 1) % elements.length;
        return dcb;
    }
    public void addFirst(DataClassBase dataClassBase) {
        // A full array is grown by expandArray, which also places the new value at index 0, so the
        // slot step below is skipped.
        if (size == elements.length) {
            expandArray(true, dataClassBase);
        } else {
            // head moves back one slot, wrapping from 0 to length - 1; with capacity 10, adding to
            // a non-empty dequeue whose head is 0 stores the value at 9.
            if (head == 0 && size > 0) 
                head = elements.length - 1;
            else
                if (size > 0)
                    --head;
            if (size == 0) // an empty dequeue starts over at head, at both ends
                tail = head;
            assertNull(head);
            ManagedHolder holder = new ManagedHolder(getHolderPath(), getPartition());
            holder.dataClassBase = dataClassBase;
            elements[head] = holder;
        }
        ++modCount;
        ++size;
    }
    public DataClassBase getLast() {
        throwIfEmpty();
        return elements[tail].dataClassBase;
    }
    public DataClassBase removeLast() {
        throwIfEmpty();
        ManagedHolder holder = elements[tail];
        DataClassBase dcb = holder.dataClassBase;
        ManagedObject.delete(holder);
        elements[tail] = null;
        --size;
        ++modCount;
        // tail moves back with wraparound, from 0 to length - 1.
        if (tail == 0)
            tail = elements.length - 1;
        else
            --tail;
        return dcb;
    } 
    public void removeAll() {
        for (int i = 0; i < elements.length; ++i) 
            if (elements[i] != null) {
                ManagedObject.delete(elements[i]);
                elements[i] = null;
            }
        tail = head = size = 0;
        ++modCount;
    }
    public void addLast(DataClassBase e) {
        // After expansion, head is 0 and tail is the last copied index, so the step below lands on
        // the first free slot.
        if (size == elements.length) {
            expandArray(false, null);
        } 
        // Tail advances before the store, wrapping from length - 1 to 0; an empty dequeue starts at head.
        if (size == 0)
            tail = head;
        else if (tail == elements.length - 1)
            tail = 0;
        else
            ++tail;
        assertNull(tail);
        ManagedHolder holder = new ManagedHolder(getHolderPath(), getPartition());
        holder.dataClassBase = e;
        elements[tail] = holder;
        ++modCount;
        ++size;
    }      
    @SuppressWarnings("unused")
	@Override
    public Iterator<DataClassBase> iterator() {
        return new Iterator<DataClassBase>() {
            // Snapshot of modCount; any dequeue mutation after iterator() makes the next hasNext
            // or next throw ConcurrentModificationException.
            int curCount = modCount;
            int i = head;
            int seen = 0;
            boolean removeCalled = false;
            private void checkConcurrentMod() {
                if (curCount != modCount) 
                    throw new ConcurrentModificationException();
            }
            @Override
            public boolean hasNext() {
                checkConcurrentMod();
                // Counting seen against size, rather than comparing i to tail, lets iteration over
                // a full array end after size elements even though i comes back around to head.
                return seen < size;
            }
            @Override
            public void remove() {
                checkConcurrentMod();
                if (removeCalled) 
                    throw new UnsupportedOperationException("remove() can only be called once for each next()");
                doRemove(i - 1);
                removeCalled = true;
                --size; ++modCount; ++curCount;
            }
            @Override
            public DataClassBase next() {
                checkConcurrentMod();
                if (hasNext() == false)
                    throw new NoSuchElementException();
                removeCalled = false;
                ManagedHolder holder = elements[i];
                i = (i+1) % elements.length;
                ++seen;
                return holder.dataClassBase;
            }  
        };
    }
    private void doRemove(int x ) {
        throw new UnsupportedOperationException("NYI");
        
    }
    /**
     * Doubles the capacity and copies values in order from head, so the new array starts at index
     * 0. When withNewHead is set, newHead goes first. The holders move to the new array.
     */
    private void expandArray(boolean withNewHead, DataClassBase newHead) {
        // Doubling can overflow to a negative int, in which case the capacity is held at
        // Integer.MAX_VALUE.
        int newCap     = (elements.length * 2);
        if (newCap < 0)
            newCap = Integer.MAX_VALUE;
        ManagedHolder [] newArray = new ManagedHolder[newCap];
        int i = 0;
        if (withNewHead ) {
            newArray[i] = new ManagedHolder(getHolderPath(), getPartition());
            newArray[i++].dataClassBase = newHead;
        }
        // The array is full when this runs, so head..tail is either one straight run or wraps past
        // the end. Example: capacity 10, head 3, tail 2 copies slots 3..9 to 0..6, then 0..2 to
        // 7..9, leaving tail 9.
        if (head <= tail) {
            while (head <= tail) {//copy values over
                newArray[i++] = elements[head]; // the holder moves over
                elements[head]              = null;
                ++head;
            }
        } else {
            //copy head to end of array.
            while (head < elements.length) {
                newArray[i++] = elements[head]; // the holder moves over
                elements[head]               = null;
                ++head;
            }
            head = 0;
            while (head <= tail) {//copy head to array
                newArray[i++] = elements[head]; // the holder moves over
                elements[head]              = null;
                ++head;
            }
        }            
        elements  = newArray;
        head      = 0;
        // i is one past the last copied slot, so tail becomes the last occupied index, counting
        // the new head when one was added.
        tail      = i - 1;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ManagedArrayDequeue [elements=")
                                 .append(Arrays.toString(elements))
                                 .append(", head=").append(head)
                                 .append(", tail=").append(tail)
                                 .append(", size=").append(size)
                                 .append(", modCount=").append(modCount)
                                 .append("] ->")
                                 .append(super.toString());
        return builder.toString();
    }
    private void throwIfEmpty() {
        if (isEmpty())
            throw new NoSuchElementException();
    }
    
    private void assertNull(int idx) {
        // Checked only when the JVM runs with assertions enabled.
        assert elements[idx] == null : "saw non-null at [" + idx + "]: " + elements[idx];
    }
    private String getHolderPath() {
        // Each holder path is the dequeue path plus the current modCount, for example "q.4" when
        // the path is q and modCount is 4.
        return getPath() + "." + Integer.toString(modCount);
    }
}
