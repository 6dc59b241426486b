package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.util.Path;

import org.junit.Test;

public class CompilerPropertiesTest {

    @Test
    public void queueSettingsPreferTheModulesOwnValue() {
        CompilerProperties.System sys = CompilerProperties.getInstance().SYSTEM;
        Path p = new Path("c.m");
        assertEquals(77, sys.getParallelRegionQueueMaxBufferSize(null, p, 77));
        assertEquals(CompilerProperties.System.QueueWaitStrategy.BUSY_SPIN,
                     sys.getParallelRegionQueueWaitStrategy(null, p, "busy-spin"));
        // an unknown name falls back to blocking
        assertEquals(CompilerProperties.System.QueueWaitStrategy.BLOCKING,
                     sys.getParallelRegionQueueWaitStrategy(null, p, "nonsense"));
        // NONE and the deprecated MEMORY mean the heap
        assertEquals(StorageMethod.HEAP, sys.getParallelRegionQueueStorageMethod(null, StorageMethod.MEMORY));
        assertEquals(StorageMethod.TRANSACTIONAL_MEMORY,
                     sys.getParallelRegionQueueStorageMethod(null, StorageMethod.TRANSACTIONAL_MEMORY));
    }

    @Test
    public void snapshotKeepsTheValueFirstRead() {
        String key = "streambase.test.compiler-properties-snapshot";
        System.setProperty(key, "one");
        try {
            assertEquals("one", CompilerProperties.snapShotProperty(key));
            System.setProperty(key, "two");
            assertEquals("one", CompilerProperties.snapShotProperty(key));
            assertEquals("two", CompilerProperties.getPropertyValue(key));
        } finally {
            System.clearProperty(key);
        }
    }
}
