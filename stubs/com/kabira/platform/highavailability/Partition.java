// Stand-in for the host platform's com.kabira.platform.highavailability.Partition (not served by any registry).
package com.kabira.platform.highavailability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A partition of distributed data and the node active for it. With one local node, a partition
 * is active on that node and never changes state, so its notifiers are kept but not called.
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
    private final List<PartitionNotifier> notifiers = new CopyOnWriteArrayList<>();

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
        notifiers.add(notifier);
    }

    @Override
    public String toString() {
        return name + " " + state + " on " + activeNode;
    }
}
