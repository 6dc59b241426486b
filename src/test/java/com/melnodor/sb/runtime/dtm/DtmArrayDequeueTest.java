/*
 * Exercises DtmArrayDequeue as a double-ended queue: it must return the very objects added, in the
 * right order from either end, both after being emptied and while its storage grows. Distinct data
 * class instances of a one-field INT schema serve as elements and are compared by identity with
 * assertSame.
 */
package com.melnodor.sb.runtime.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;

/**
 * The dequeue in transactional memory: both ends, from empty and across growth.
 */
public class DtmArrayDequeueTest {

    @Test
    public void keepsOrderAtBothEndsFromEmptyAndAcrossGrowth() {
        Schema schema = new Schema(null, Schema.createField(DataType.INT, "x"));
        List<DataClassBase> dcs = new ArrayList<DataClassBase>();
        for (int i = 0; i < 25; i++) {
            dcs.add(DataClassFactories.getDataClass(schema));
        }
        // According to the comment below the dequeue starts with 10 slots, so 24 elements force
        // growth while both ends hold elements.
        DtmArrayDequeue q = new DtmArrayDequeue("test.q", "", 1);
        // an emptied dequeue takes elements at either end again
        q.addLast(dcs.get(0));
        assertSame(dcs.get(0), q.removeFirst());
        q.addFirst(dcs.get(1));
        assertSame(dcs.get(1), q.getLast());
        assertSame(dcs.get(1), q.removeLast());
        assertTrue(q.isEmpty());

        // 24 elements (more than twice the initial 10 slots): 12..23 in front, 0..11 behind
        for (int i = 0; i < 12; i++) {
            q.addLast(dcs.get(i));
        }
        for (int i = 12; i < 24; i++) {
            q.addFirst(dcs.get(i));
        }
        assertEquals(24, q.size());
        // addFirst put 12 through 23 in front, so 23 is first. Removing from the front yields 23
        // down to 12, and removing from the back then yields 11 down to 0.
        for (int i = 23; i >= 12; i--) {
            assertSame(dcs.get(i), q.removeFirst());
        }
        for (int i = 11; i >= 0; i--) {
            assertSame(dcs.get(i), q.removeLast());
        }
        assertTrue(q.isEmpty());
    }
}
