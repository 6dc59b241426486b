// Stand-in for the host platform's com.tibco.ep.dtm.ha.DataDistributionPolicy (not served by any registry).
package com.tibco.ep.dtm.ha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named policy spreading the objects of managed types over partitions and availability zones.
 * Policies come from the node's high-availability configuration; a lone local node has none, so
 * {@link #exists} is false and {@link #get} fails for every name.
 */
public class DataDistributionPolicy {
    private static final Map<String, DataDistributionPolicy> POLICIES = new ConcurrentHashMap<>();

    private final String name;
    private final List<AvailabilityZone> zones = new ArrayList<>();
    private final List<String> partitions = new ArrayList<>();
    /** Mapper of each managed type: how its objects are placed. */
    private final Map<String, String> mappers = new ConcurrentHashMap<>();

    private DataDistributionPolicy(String name) {
        this.name = name;
    }

    public static boolean exists(String name) {
        return POLICIES.containsKey(name);
    }

    public static DataDistributionPolicy get(String name) throws HighAvailabilityException {
        DataDistributionPolicy p = POLICIES.get(name);
        if (p == null) {
            throw new HighAvailabilityException("data distribution policy " + name + " is not configured");
        }
        return p;
    }

    public void createRoundRobinMapper(String typeName) throws HighAvailabilityException {
        mappers.put(typeName, "round-robin");
    }

    public void createHashMapperByKey(String typeName, String keyName) throws HighAvailabilityException {
        mappers.put(typeName, "hash by key " + keyName);
    }

    public void createHashMapperByField(String typeName, String fieldName) throws HighAvailabilityException {
        mappers.put(typeName, "hash by field " + fieldName);
    }

    public List<AvailabilityZone> getAvailabilityZones() {
        return Collections.unmodifiableList(zones);
    }

    public List<String> getPartitions() {
        return Collections.unmodifiableList(partitions);
    }

    @Override
    public String toString() {
        return name + " " + mappers;
    }
}
