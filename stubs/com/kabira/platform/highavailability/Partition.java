// Stand-in for the host platform's com.kabira.platform.highavailability.Partition (not served by any registry).
package com.kabira.platform.highavailability;

/**
 * A partition of distributed data and the node active for it. With one local node, a partition
 * is active on that node and never changes state, so a notifier set on it is never called.
 */
public class Partition {
    public enum State {
        ACTIVE,
        MIGRATING,
        UNAVAILABLE
    }

    private final String name;
    private final String activeNode;
    private final State state;

    Partition(String name, String activeNode, State state) {
        this.name = name;
        this.activeNode = activeNode;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getActiveNode() {
        return activeNode;
    }

    public State getCurrentState() {
        return state;
    }

    public void setNotifier(PartitionNotifier notifier) {
    }

    @Override
    public String toString() {
        return name + " " + state + " on " + activeNode;
    }
}
