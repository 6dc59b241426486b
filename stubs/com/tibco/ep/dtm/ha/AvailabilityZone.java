// Stand-in for the host platform's com.tibco.ep.dtm.ha.AvailabilityZone (not served by any registry).
package com.tibco.ep.dtm.ha;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named group of nodes that data distribution policies place data on. Zones come from the
 * node's high-availability configuration; a lone local node has none.
 */
public class AvailabilityZone {
    private final String name;
    private final String[] nodes;
    private final List<DataDistributionPolicy> policies = new CopyOnWriteArrayList<>();

    AvailabilityZone(String name, String[] nodes) {
        this.name = name;
        this.nodes = nodes.clone();
    }

    public String getName() {
        return name;
    }

    public String[] getNodes() {
        return nodes.clone();
    }

    public void registerDataDistributionPolicy(DataDistributionPolicy policy) throws HighAvailabilityException {
        if (!policies.contains(policy)) {
            policies.add(policy);
        }
    }
}
