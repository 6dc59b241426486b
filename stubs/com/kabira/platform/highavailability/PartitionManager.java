// Stand-in for the host platform's com.kabira.platform.highavailability.PartitionManager (not served by any registry).
package com.kabira.platform.highavailability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds partitions by name. On one local node every named partition is hosted, and active, on
 * this node (system property com.kabira.platform.node.name).
 */
public final class PartitionManager {
    private static final Map<String, Partition> PARTITIONS = new ConcurrentHashMap<>();

    private PartitionManager() {
    }

    public static Partition getPartition(String name) throws PartitionNotFound {
        if (name == null || name.isEmpty()) {
            throw new PartitionNotFound("no partition name given");
        }
        return PARTITIONS.computeIfAbsent(name, n -> new Partition(n,
                System.getProperty("com.kabira.platform.node.name"), Partition.State.ACTIVE));
    }
}
