package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds an immutable map of container names to Containers. Changes copy the map under a lock on
 * {@code this} and publish the new copy, so readers never need to lock.
 */
class ContainerMapManager implements Serializable {
  /**
   * Immutable snapshot of the containers by name, replaced on every change.
   */
  private volatile Map<String, Container> immutableContainers;


  /**
   * @return a new, empty map keyed by byte array contents
   */
  private static Map<byte[], StreamInfo> newUUIDMap() {
    // byte[] compares by identity in equals and hashCode, so the TreeMap compares contents. This
    // lets a fresh array with the same bytes find the entry.
    return new TreeMap<byte[], StreamInfo>(new ByteArrayComparator());
  }

  private static class ByteArrayComparator implements Comparator<byte[]> {
    @Override
    public int compare(byte[] o1, byte[] o2) {
      return Util.compare(o1, o2);
    }
  }

  ContainerMapManager() {
    // Every change builds a new map and publishes it through the volatile field. Readers keep
    // whatever snapshot they read.
    immutableContainers = setNewContainers(new LinkedHashMap<String, Container>());
    immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());
  }

  Map<String, Container> get() {
    return immutableContainers;
  }

  Set<String> containerNames() {
    return immutableContainers.keySet();
  }

  void clear() {
    synchronized (this) {
      setNewContainers(new LinkedHashMap<String, Container>());
      // Reset the cache of stream hashes.
      immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());
    }
  }

  void addContainerToMap(final Container c) {
    synchronized (this) {
      // Copy old map, as it may be in use elsewhere.
      final LinkedHashMap<String,Container> newContainers =
          new LinkedHashMap<String,Container>(immutableContainers);

      final Container old = newContainers.put(c.getName(), c);
      setNewContainers(newContainers);

      // Replacing an existing container can invalidate cached stream hashes. Adding a new name
      // can't.
      if (old != null) {
        // Reset the cache of stream hashes.
        immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());
      }
    }
  }

  void removeContainerFromMap(final String name) {
    synchronized (this) {
      // Copy old map, as it may be in use elsewhere.
      final LinkedHashMap<String,Container> newContainers =
          new LinkedHashMap<String,Container>(immutableContainers);

      newContainers.remove(name);
      setNewContainers(newContainers);
      // Reset the cache of stream hashes.
      immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap());
    }
  }

  private Map<String, Container> setNewContainers(LinkedHashMap<String, Container> containers) {
    /*
     * Create the views up front, before the map is published.
     */
    containers.values().iterator();
    containers.keySet().iterator();
    containers.entrySet().iterator();

    immutableContainers = Collections.unmodifiableMap(containers);
    return immutableContainers;
  }

  /**
   * Immutable cache of stream hashes to their StreamInfo, replaced when it grows and reset when
   * containers are replaced or removed.
   */
  private volatile Map<byte[], StreamInfo> immutableProps2ModuleMap;


  /**
   * Retrieve the {@link StreamInfo} for a stream hash.
   *
   * @param streamUUID The stream hash as a byte[]
   * @return The stream information identified.
   */
  public StreamInfo getStreamInfoForHash(byte[] streamUUID) throws NoSuchComponentException {
    StreamInfo info = immutableProps2ModuleMap.get(streamUUID);

    if (info != null) {
      return info;
    }

    // On a cache miss, containers are searched in insertion order and the first match wins.
    // Containers that are not started are skipped.
    for (Container c : get().values()) {
      try {
        if ((info = c.getModule().getMetaData().getStreamByHash(streamUUID))
            != null) {
          break;
        }
      } catch (ContainerNotStartedException ignore) {
        // Skip containers that are not started.
      }
    }

    if (info == null) {
      // The hash is shown as hex because it is raw bytes.
      throw new NoSuchComponentException(NoSuchComponentException.STREAM,
                                         "hash: " + Util.toHexString(streamUUID));
    } else {
      // Recalculate map.
      final Map<byte[], StreamInfo> newUUIDMap = newUUIDMap();
      newUUIDMap.putAll(immutableProps2ModuleMap);
      // The key is cloned, so later changes to the caller's array can't disturb the TreeMap order.
      newUUIDMap.put(streamUUID.clone(), info);
      // The cache is copy-on-write, like the container map. Readers never see a partly filled map.
      immutableProps2ModuleMap = Collections.unmodifiableMap(newUUIDMap);
    }

    return info;
  }
}
