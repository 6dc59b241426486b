// Stand-in for the host platform's com.tibco.ep.dtm.ha.DataDistributionPolicy (not served by any registry).
package com.tibco.ep.dtm.ha;

import com.kabira.platform.typedescriptor.TypeDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named policy spreading the objects of managed types over partitions and availability zones.
 * Policies come from the node's high-availability configuration: here the comma-separated names in
 * the system property {@value #POLICIES_PROPERTY}, none when it is not set. On the lone local node a
 * configured policy has one availability zone, of its own name, holding this node, and one partition,
 * "name.partition", active on it (see PartitionManager); every object it maps lives there.
 */
public class DataDistributionPolicy {
    private static final String POLICIES_PROPERTY = "com.tibco.ep.dtm.ha.policies";
    private static final Map<String, DataDistributionPolicy> POLICIES = new ConcurrentHashMap<>();

    private final String name;
    private final List<AvailabilityZone> zones = new ArrayList<>();
    private final List<String> partitions = new ArrayList<>();

    private DataDistributionPolicy(String name) {
        this.name = name;
        String node = System.getProperty("com.kabira.platform.node.name");
        if (node == null) {
            try {
                node = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                node = "localhost";
            }
        }
        zones.add(new AvailabilityZone(name, new String[] { node }));
        partitions.add(name + ".partition");
    }

    public static boolean exists(String name) {
        return name != null && java.util.Arrays.asList(System.getProperty(POLICIES_PROPERTY, "").split(",")).contains(name);
    }

    public static DataDistributionPolicy get(String name) throws HighAvailabilityException {
        if (!exists(name)) {
            throw new HighAvailabilityException("data distribution policy " + name + " is not configured");
        }
        return POLICIES.computeIfAbsent(name, DataDistributionPolicy::new);
    }

    public void createRoundRobinMapper(String typeName) throws HighAvailabilityException {
        type(typeName);
    }

    public void createHashMapperByKey(String typeName, String keyName) throws HighAvailabilityException {
        if (type(typeName).getKey(keyName) == null) {
            throw new HighAvailabilityException("type " + typeName + " has no key " + keyName);
        }
    }

    public void createHashMapperByField(String typeName, String fieldName) throws HighAvailabilityException {
        type(typeName);
    }

    /**
     * @return the defined managed type of that name
     */
    private static TypeDescriptor type(String typeName) throws HighAvailabilityException {
        TypeDescriptor type = TypeDescriptor.getType(typeName);
        if (type == null) {
            throw new HighAvailabilityException("no managed type " + typeName);
        }
        return type;
    }

    public List<AvailabilityZone> getAvailabilityZones() {
        return Collections.unmodifiableList(zones);
    }

    public List<String> getPartitions() {
        return Collections.unmodifiableList(partitions);
    }

    @Override
    public String toString() {
        return name;
    }
}
