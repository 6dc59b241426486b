/*
 * Caches JVM heap figures and per-collector GC totals so other code reads stored snapshots instead
 * of querying the runtime. A task from createCalculateMemoryTask fills the snapshot once when it
 * is created and again on each run. GC figures are gathered only when the GC-time monitoring
 * property is on. Heap fields are volatile, and the GC map is guarded by locking on the map
 * itself, which getGCStats also does before copying it.
 */
package com.melnodor.sb.runtime;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a central point for collecting memory stats, so that module will not need to.
 */
public class MemoryStats {

    private static class Task implements ModuleRunnable {

        private final Runtime runtime;
        private final MemoryStats memStats;
        private final List<GarbageCollectorMXBean> gcBeans;

        private Task(MemoryStats memStats) {
            this.memStats = memStats;
            runtime = Runtime.getRuntime();
            gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
            // Filling the values here means the getters hold real figures as soon as the task
            // exists, before it is first run.
            calcMemory();
        }

        @Override
        public void run() {
            calcMemory();
        }

        private void calcMemory() {
            memStats.freeMemory = runtime.freeMemory();
            memStats.totalMemory = runtime.totalMemory();
            memStats.maxMemory = runtime.maxMemory();
            if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
                // Same lock as getGCStats, so a reader never copies the map while entries are
                // being added.
                synchronized (memStats.gcMap) {
                    for (GarbageCollectorMXBean gcBean : gcBeans) {
                        SystemModule.GCStats gc = memStats.gcMap.get(gcBean.getName());
                        // The first sighting of a collector adds an entry; later runs update that
                        // same object in place, so GCStats objects handed out earlier also change.
                        if (gc == null) {
                            memStats.gcMap.put(gcBean.getName(),
                                               new SystemModule.GCStats(gcBean.getName(),
                                                           gcBean.getCollectionTime(),
                                                           gcBean.getCollectionCount()));
                        } else {
                            gc.gcTimeMS = gcBean.getCollectionTime();
                            gc.gcCount = gcBean.getCollectionCount();
                        }
                    }
                }
            }
        }
    }

    // Made volatile to ensure that readers will not receive corrupted half-done values
    private volatile long freeMemory;
    private volatile long totalMemory;
    private volatile long maxMemory;

    private Map<String, SystemModule.GCStats> gcMap = new HashMap<String, SystemModule.GCStats>();

    public long getFreeMemory() {
        return freeMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public Collection<SystemModule.GCStats> getGCStats() {
        // Copying into a new list under the lock lets callers iterate without holding it.
        Collection<SystemModule.GCStats> gcs = new ArrayList<SystemModule.GCStats>();
        synchronized (gcMap) {
            gcs.addAll(gcMap.values());
        }
        return gcs;
    }

    public ModuleRunnable createCalculateMemoryTask() {
        return new Task(this);
    }

}
