// Stand-in for the host platform's com.kabira.platform.highavailability.PartitionNotifier (not served by any registry).
package com.kabira.platform.highavailability;

/**
 * Told when a partition it is set on changes state.
 */
public abstract class PartitionNotifier {
    static {
        // named before a notifier reads the node's name
        PartitionManager.localNodeName();
    }

    protected abstract void stateChange(Partition oldPartition, Partition newPartition);
}
