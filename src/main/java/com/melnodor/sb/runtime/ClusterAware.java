/*
 * Creates the notifiers that start and stop one operator as this node's cluster state changes, and
 * deletes them again in cleanup. The constructor picks at most one of a cluster, partition or
 * availability-zone notifier by cluster-aware type, and adds quorum notifiers only when
 * clusterStartQuorumLost is set. Each notifier comes from a getOrCreate keyed by
 * getNotifierPathName, so an operator built again under the same engine, module path and name
 * reuses the stored notifier. cleanup deletes whatever was created and nulls each field.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClusterAware {
  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAware.class);
  /**
   * Read once when the class loads; matched against each availability zone's node list to find the
   * zones that contain this node.
   */
  private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

  private ClusterAwareClusterNotifier clusterNotifier = null;
  private ClusterAwareAvailabilityZoneNotifier availabilityZoneNotifier = null;
  private ClusterAwarePartitionNotifier partitionNotifier = null;
  private ClusterAwareQuorumNotifier[] quorumNotifier = null;

  /**
   * Builds the unique key that every notifier kind looks up by: engine name, module path and
   * operator name joined by dots, e.g. engine "e1", path "m.sub", operator "op" gives
   * "e1.m.sub.op".
   */
  static String getNotifierPathName(final String operatorName, final Module module) {
      return System.getProperty("com.kabira.platform.engine.name") + "." + module.getPath().toString()
          + "." + operatorName;
  }

  public ClusterAware(
      final String operatorName, 
      final Module module,
      final ClusterAwareIr.ClusterAwareType clusterAwareType,
      final long clusterStartActiveNodes,
      final String clusterStartActiveAvailabilityZone,
      final String[] clusterStartActivePartitions,
      final boolean clusterStartQuorumLost) {
    // The default branch leaves all three single notifiers null, so such an operator gets quorum
    // notifiers at most.
    switch (clusterAwareType) {
      case ACTIVE_SINGLE_NODE:
        // Single-node mode is the cluster notifier with the node count fixed at 1;
        // clusterStartActiveNodes is not used here.
        this.clusterNotifier = ClusterAwareClusterNotifier.getOrCreate(module, operatorName, 1);
        break;
      case ACTIVE_MULTIPLE_NODES:
        this.clusterNotifier = ClusterAwareClusterNotifier.getOrCreate(module, operatorName,
            clusterStartActiveNodes);
        break;
      case ACTIVE_PARTITIONS:
          this.partitionNotifier = ClusterAwarePartitionNotifier.getOrCreate(module, operatorName);
          // clusterStartActivePartitions must be non-null in this mode, because a for-each over
          // null throws NullPointerException.
          for (final String partitionName : clusterStartActivePartitions) {
            try {
              // One shared notifier is attached to every named partition. A missing partition is
              // logged and skipped, and the notifier is kept even if no partition is found.
              PartitionManager.getPartition(partitionName).setNotifier(this.partitionNotifier);
              this.partitionNotifier.initialize(partitionName);
            } catch (final PartitionNotFound ex) {
              LOGGER.warn("ClusterAware: Partition {} not found for {} - cluster aware disabled", 
                  partitionName, operatorName);
            }
          }
          break;
      case ACTIVE_ZONE:
        this.availabilityZoneNotifier = ClusterAwareAvailabilityZoneNotifier.getOrCreate(module,
            operatorName, clusterStartActiveAvailabilityZone);
        break;
      default:
        break;
    }
    if (clusterStartQuorumLost) {
      final List<ClusterAwareQuorumNotifier> notifiers = new ArrayList<>();
      for (final AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
        for (final String nodeName : availabilityZone.getNodes()) {
          if (nodeName.equals(NODE_NAME)) {
            notifiers.add(
                ClusterAwareQuorumNotifier.getOrCreate(
                    module, operatorName, availabilityZone.getName()));
          }
        }
      }
      // Gives an empty array when no zone lists this node, so cleanup then has nothing to delete
      // in the loop.
      quorumNotifier = notifiers.toArray(new ClusterAwareQuorumNotifier[0]);
    }
  }

  public void cleanup() {
    /*
     * Delete notifiers.
     */
    if (clusterNotifier != null) {
      // Each field is nulled after its delete, so a second cleanup call deletes nothing.
      ManagedObject.delete(clusterNotifier);
      clusterNotifier = null;
    }
    if (availabilityZoneNotifier != null) {
      ManagedObject.delete(availabilityZoneNotifier);
      availabilityZoneNotifier = null;
    }
    if (partitionNotifier != null) {
      ManagedObject.delete(partitionNotifier);
      partitionNotifier = null;
    }
    if (quorumNotifier != null) {
      for (final ClusterAwareQuorumNotifier notifier : quorumNotifier) {
        ManagedObject.delete(notifier);
      }
      quorumNotifier = null;
    }
  }
}
