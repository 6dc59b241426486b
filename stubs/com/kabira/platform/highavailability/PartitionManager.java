// Stand-in for the host platform's com.kabira.platform.highavailability.PartitionManager (not served by any registry).
package com.kabira.platform.highavailability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds partitions by name. On one local node every named partition is hosted, and active, on
 * this node (system property com.kabira.platform.node.name).
 */
public final class PartitionManager {
    private static final String NODE_NAME = "com.kabira.platform.node.name";
    private static final Map<String, Partition> PARTITIONS = new ConcurrentHashMap<>();

    private PartitionManager() {
    }

    public static Partition getPartition(String name) throws PartitionNotFound {
        if (name == null || name.isEmpty()) {
            throw new PartitionNotFound("no partition name given");
        }
        return PARTITIONS.computeIfAbsent(name, n -> new Partition(n, localNodeName(), Partition.State.ACTIVE));
    }

    /**
     * The platform starts the JVM of a node with its name in the system property; a JVM started
     * without it is named after its host, and the property set, so every reader sees that name.
     */
    static synchronized String localNodeName() {
        if (System.getProperty(NODE_NAME) == null) {
            String host;
            try {
                host = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                host = "localhost";
            }
            System.setProperty(NODE_NAME, host);
        }
        return System.getProperty(NODE_NAME);
    }
}
