// Stand-in for the host platform's com.kabira.platform.highavailability.PartitionNotifier (not served by any registry).
package com.kabira.platform.highavailability;

/**
 * Told when a partition it is set on changes state.
 */
public abstract class PartitionNotifier {

    protected abstract void stateChange(Partition oldPartition, Partition newPartition);
}
