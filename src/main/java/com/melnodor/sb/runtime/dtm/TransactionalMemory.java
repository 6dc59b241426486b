/*
 * Base for managed objects identified by node name, engine name and path, with node and engine
 * read from system properties so each node and engine keeps its own set. Lookups go through
 * getKeyQuery, which fixes node and engine to those of the current JVM, and getOrCreateMemory also
 * supplies the partition when it has to create an object. Deletion is gated by shouldDelete:
 * objects without a partition are always deleted, and partitioned ones only on the partition's
 * active node.
 */
package com.melnodor.sb.runtime.dtm;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managed base object keyed by node, engine and path.
 * 
 *
 */
@Managed
@Key(name="ByPath",
     fields={"primaryNode", "engine", "path"},
     mutable=false,
     ordered=false,
     unique=true)
public class TransactionalMemory {
    public final String primaryNode;
    public final String engine;
    public final String path;
    public final String partition;
    protected TransactionalMemory(String path, String partition) {
        assert partition != null;
        assert path != null;
        primaryNode = System.getProperty("com.kabira.platform.node.name");
        engine      = System.getProperty("com.kabira.platform.engine.name");
        this.path   = path;
        // An empty partition is stored as the sentinel "__none_", which shouldDelete treats as
        // always deletable.
        this.partition = (partition.isEmpty() ? "__none_" : partition); 
    }
    
        protected TransactionalMemory(@KeyField(fieldName="primaryNode") String primaryNode,
                                      @KeyField(fieldName="engine") String   engine,
                                      @KeyField(fieldName="path") String     path,
                                      @KeyField(fieldName="partition") String partition) {
                assert partition != null;
                assert path != null;
                // Null key fields fall back to this JVM's node and engine names.
                this.primaryNode = (primaryNode == null ? System.getProperty("com.kabira.platform.node.name") : primaryNode);
                this.engine      = (engine == null ? System.getProperty("com.kabira.platform.engine.name") : engine);
                this.path        = path;
                this.partition   = (partition.isEmpty() ? "__none_" : partition); 
            }

    public  static <T extends TransactionalMemory> 
      Optional<T> 
      getMemory(Class<T> klass, String path, LockMode lockMode) {
        KeyQuery<T> kq = getKeyQuery(klass, path);
        // Runs the query under the given lock mode; no match gives an empty Optional.
        return Optional.ofNullable(kq.getSingleResult(lockMode));
    }
    public static <T extends TransactionalMemory> 
      T 
      getOrCreateMemory(Class<T> klass, String path, String partition) {
        KeyQuery<T> kq = getKeyQuery(klass, path);
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        // partition is not part of the ByPath key, so it is passed as an extra field to set it on
        // a newly created object.
        additionalFields.add("partition", partition);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
    }
    public void delete() {
        TransactionalMemory.delete(this);
    }
    public static void delete(TransactionalMemory transactionalMemory) {
        // Objects that shouldDelete rejects are left in place with no log line.
        if (shouldDelete(transactionalMemory)) {
            _LOGGER.debug("Deleting {} {}", transactionalMemory.getClass().getCanonicalName(),
                          ManagedObject.objectToReference(transactionalMemory));
            ManagedObject.delete(transactionalMemory);
        }
    }
    public static boolean shouldDelete(TransactionalMemory transactionalMemory) {
        assert ManagedObject.isEmpty(transactionalMemory) == false: transactionalMemory.getClass().getSimpleName() + " " + transactionalMemory;
        if (transactionalMemory.partition.equals("__none_"))
            return true;
        final String thisNode = System.getProperty("com.kabira.platform.node.name");
        Partition partition = PartitionManager.getPartition(transactionalMemory.partition);
        // A partitioned object is deleted only on the node currently active for its partition; on
        // any other node this returns false.
        if (partition.getActiveNode().equals(thisNode))
            return true;
        return false;
    }
    @Override
    public  String toString() {
        return ManagedObject.objectToReference(this);
    }

    protected String getPath() {
        return path;
    }
    protected String getPartition() {
        return partition;
    }
    private static <T> KeyQuery<T> getKeyQuery(Class<T> klass, String path) {
        KeyManager<T> km = new KeyManager<T>();
        KeyQuery<T> kq      = km.createKeyQuery(klass, "ByPath");
        KeyFieldValueList fvl = new KeyFieldValueList();
        // Node and engine come from this JVM, so a path only matches objects created on the same
        // node and engine.
        fvl.add("primaryNode", System.getProperty("com.kabira.platform.node.name"));
        fvl.add("engine", System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("path", path);
        kq.defineQuery(fvl);
        return kq;
    }
    private static final Logger _LOGGER = LoggerFactory.getLogger(TransactionalMemory.class);
}
