package com.melnodor.sb.runtime.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The heaps and map BSort keeps in transactional memory: found again by path, with their content.
 */
public class DtmHeapTest {

    @Test
    public void heapsAndMapsAreFoundAgainByPath() {
        DtmFixedSizeHeap fixed = DtmFixedSizeHeap.getOrCreate("test.bsort.fixed", "", 2);
        assertNull(fixed.push(5));
        assertNull(fixed.push(3));
        assertEquals(3, fixed.push(4)); // full: the smallest leaves
        DtmFixedSizeHeap again = DtmFixedSizeHeap.getOrCreate("test.bsort.fixed", "", 2);
        assertSame(fixed, again);
        assertEquals(4, again.getTop());
        assertEquals(5, again.getBottom());

        DtmVariableSizedHeap var = DtmVariableSizedHeap.getOrCreate("test.bsort.var", "", 1);
        for (int i = 5; i > 0; i--) {
            assertNull(var.push(i));
        }
        assertEquals(1, var.pop());
        assertEquals(2, DtmVariableSizedHeap.getOrCreate("test.bsort.var", "", 1).getTop());

        DtmMap groups = DtmMap.getOrCreate(DtmVariableSizedHeap.class, "test.bsort.groups", "");
        groups.put("g", var);
        assertSame(var, DtmMap.getOrCreate(DtmVariableSizedHeap.class, "test.bsort.groups", "").get("g"));
    }

    @Test(expected = ClassCastException.class)
    public void mapRejectsValuesOfAnotherClass() {
        DtmMap.getOrCreate(DtmFixedSizeHeap.class, "test.bsort.typed", "").put("g", "not a heap");
    }
}
