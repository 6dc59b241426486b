// Stand-in for the host platform's com.tibco.ep.dtm.ha.AvailabilityZone (not served by any registry).
package com.tibco.ep.dtm.ha;

/**
 * A named group of nodes that data distribution policies place data on. Zones come from the
 * node's high-availability configuration; a lone local node has none.
 */
public class AvailabilityZone {
    private final String name;
    private final String[] nodes;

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

    /**
     * Places the policy's data on the zone's nodes: with one local node, where it already is.
     */
    public void registerDataDistributionPolicy(DataDistributionPolicy policy) throws HighAvailabilityException {
    }
}
