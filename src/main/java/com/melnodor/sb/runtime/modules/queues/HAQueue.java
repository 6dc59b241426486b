/*
 * Mirrors each tuple of a queue as an instance of a per-queue managed type, so that a node other
 * than the one hosting the queue can replay the queue's tuples on failover. The constructor first
 * builds the type, which holds the path string and the serialized tuple under a non-unique key on
 * both. It then attaches a round-robin mapper from the distribution policy and installs one shared
 * notifier on every partition of the policy. createManagedInstance and deleteManagedInstance
 * serialize tuples the same way, so a delete query matches the key written by the create. When a
 * migrating partition becomes active on this node, the notifier rebuilds every local instance into
 * a tuple and enqueues it into the target.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Path;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.nio.ByteOrder;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates a managed type in SBDM that accompanies a volatile data structure
 * within a high availability zone.  Adding/removing instances of this type will create
 * skeleton instances paired with the other data structure.  That is, the node hosting
 * this queue will create/enqueue instances of this type on another node (one that
 * is a member of the defined policy) and register that partition for a notification
 * callback.  On a failure of the local node the notification handler will be called
 * which enables the fail over the data structure to others in the zone.  Note that
 * this makes use of the QUERY_LOCAL querying.
 */
class HAQueue {
	private static final Logger _LOGGER = LoggerFactory.getLogger(HAQueue.class);
	
	/**
	 * Key and field names are shared by createManagedType and deleteManagedInstance, so both must
	 * agree on them.
	 */
	private static final String TYPE_KEY_NAME = "TupleKey";
	private static final String TYPE_PATH_FIELD = "m_path";
	private static final String TYPE_TUPLE_FIELD = "m_tuple";
	
	private static final String TYPE_STRING_SIGNATURE = "Ljava/lang/String;";
	private static final String TYPE_BYTE_ARRAY_SIGNATURE = "Lcom/melnodor/sb/ByteArrayView;";
	
	/**
	 * Initial capacity of the serialization buffer; getExactBufferCopy trims the result to the
	 * bytes actually written.
	 */
	private static final int TYPE_BUFFER_SIZE = 1024;

	/**
	 * Slot indices follow the order in which createManagedType adds fields: the path is added
	 * first (slot 0) and the tuple second (slot 1).
	 */
	private static final long TYPE_PATH_SLOT = 0;
	private static final long TYPE_TUPLE_SLOT = 1;
	
	private final SequencedStreamTargetTransaction m_target;
	private final String m_path;
	private final String m_type;
	private final String m_distributionPolicy;

	HAQueue(SequencedStreamTargetTransaction   target, 
			Path                               path,
			String                             distributionPolicy) {
		m_target = target;
		m_path = path.toString();
		// The type name is derived from the path, so a path "a:b" gives "queue_type_a_b".
		m_type = getTypeName(path.toString());
		m_distributionPolicy = distributionPolicy;

		// Order matters: configureDistribution creates a mapper for m_type, so the type must
		// already exist.
		createManagedType();
		configureDistribution();
		createPartitionNotifiers();
	}

	void createManagedInstance(DataClassBase dc) throws EvalException {
		// The fields are set between createSMObject and completeSMObject, so the instance is
		// completed with both slots filled.
		byte[] objRef = NativeRuntime.createSMObject(m_type);
		byte[] tupleData = getSerializedData(dc);

		_LOGGER.debug("creating managed instance of type {} for tuple {}", m_type, hexDump(tupleData));
		
		NativeRuntime.setReference(m_path, objRef, TYPE_PATH_SLOT);
		NativeRuntime.setReference(tupleData, objRef, TYPE_TUPLE_SLOT);
		NativeRuntime.completeSMObject(objRef);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	void deleteManagedInstance(DataClassBase dc) throws EvalException {
		// The key is non-unique, so identical tuples may have several instances, and each call
		// removes at most one of them; one delete therefore pairs with one earlier create.
		KeyManager<ManagedObject> km = new KeyManager<ManagedObject>();
		KeyQuery<ManagedObject> kq = km.createKeyQuery(m_type, TYPE_KEY_NAME);
		byte[] tupleData = null;
		KeyFieldValueList fvl = new KeyFieldValueList();
		
		tupleData = getSerializedData(dc);
		fvl.add(TYPE_PATH_FIELD, m_path);
		fvl.add(TYPE_TUPLE_FIELD, tupleData);
		kq.defineQuery(fvl);

		// A write lock is taken because the matched object is deleted in the same transaction.
		Iterator iterator = kq.getResults(LockMode.WRITELOCK).iterator();
		
		// Only the first matching instance is deleted.
		if (iterator.hasNext()) {
			ManagedObject obj = (ManagedObject) iterator.next();
			byte[]        objRef = ManagedObject.getObjectReference(obj);
				
			_LOGGER.debug("deleting managed instance of type {} for tuple {}", m_type, hexDump((byte[])NativeRuntime.getReference(objRef, TYPE_TUPLE_SLOT)));
			
			NativeRuntime.deleteSMObject(objRef);
		}
	}

	private byte[] getSerializedData(DataClassBase dc) 
			throws EvalException {
		// Serialization starts at offset 0 in native byte order, and an exact copy is returned so
		// that equal tuples yield equal key values.
		final ByteOrderedDataOutput tupleBuffer = new ByteOrderedDataOutput(TYPE_BUFFER_SIZE, ByteOrder.nativeOrder());
		
		dc.serializeToBytes(tupleBuffer, 0);
		return tupleBuffer.getExactBufferCopy();
	}

	private void createManagedType() {
		_LOGGER.debug("creating managed type {}", m_type);
		
		TypeDescriptor td = new TypeDescriptor(m_type, ManagedObject.class.getName());

		// Path
		td.addField(new FieldDescriptor(TYPE_PATH_FIELD, TYPE_STRING_SIGNATURE));
		
		// Tuple
		td.addField(new FieldDescriptor(TYPE_TUPLE_FIELD, TYPE_BYTE_ARRAY_SIGNATURE));		
		
		// Create the non-unique, ordered key that is associated with the type.  Here this is simply the
		// path name and the serialized tuple.
		final KeyDescriptor kd = new KeyDescriptor(TYPE_KEY_NAME);

		// The key is non-unique because the same tuple can be queued more than once, and immutable
		// because the fields are never changed after creation.
		kd.m_isUnique = false;
		kd.m_isOrdered = true;
		kd.m_isMutable = false;
		kd.addField(td, TYPE_PATH_FIELD);
		kd.addField(td, TYPE_TUPLE_FIELD);
		td.addKey(kd);
		// The Compensation notifier is registered after the type is created, so a rollback of the
		// enclosing transaction removes the type again.
		TypeDescriptor.createTypeDescriptor(td, false);
		new Compensation(td.getName());
	}

	private void configureDistribution() {
		_LOGGER.debug("configuring distribution policy {} for queue {}", m_distributionPolicy, m_path);
		
		try {
			final DataDistributionPolicy policy = DataDistributionPolicy.get(m_distributionPolicy);
			
			// A failure here is only logged, so the queue is still built without distribution.
			policy.createRoundRobinMapper(m_type);
			for (AvailabilityZone availabilityZone : policy.getAvailabilityZones()) {
				availabilityZone.registerDataDistributionPolicy(policy);
			}
		} catch (HighAvailabilityException e) {
			_LOGGER.warn("Cannot generate data distribution policy {}: {}", m_path, e.getMessage());
		}		
	}

	static class QueuePartitionNotifier extends PartitionNotifier {
		private static final String LOCAL_NODE = System.getProperty("com.kabira.platform.node.name");

		private final String m_type;

		@ByReference
		private final SequencedStreamTargetTransaction m_target;

		QueuePartitionNotifier(String type, SequencedStreamTargetTransaction target) {
			m_type = type;
			m_target = target;
		}

		public void stateChange(Partition oldPartition, Partition newPartition) {
			// Replay happens only on a MIGRATING to ACTIVE transition whose new active node is
			// this node. For example, with LOCAL_NODE "B" and active node "B" the tuples are
			// replayed; with active node "A" nothing happens.
			if (oldPartition.getCurrentState() == Partition.State.MIGRATING && newPartition.getCurrentState() == Partition.State.ACTIVE && LOCAL_NODE.equals(newPartition.getActiveNode())) {
				_LOGGER.info("Processing failover for partition {}", newPartition.getName());

				// Iterates every instance of the type held on this node, under read locks, and
				// turns each one back into a tuple for the target.
				for (ManagedObject obj : NativeRuntime.extent(m_type, QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
					byte[] objRef = ManagedObject.getObjectReference(obj);
					byte[] tupleData = (byte[]) NativeRuntime.getReference(objRef, TYPE_TUPLE_SLOT);

					_LOGGER.debug("extracted tuple {}", hexDump(tupleData));
					
					DataClassBase dc = m_target.newDataClass();
					
					try {
						// A tuple that fails to deserialize is logged and skipped, and the
						// remaining instances are still replayed.
						dc.populateFromBytes(tupleData, ByteArrayUtils.get(), 0, RuntimeEnv.DEFAULT_STATIC);
						m_target.transactionalEnqueue(dc);
					} catch (StreamBaseException e) {
						_LOGGER.warn("Could not deserialize tuple", e);
					}
				}
			}
		}
	}

	private void createPartitionNotifiers() {
		// A single notifier is shared by all partitions and created lazily, so null after the loop
		// means the policy had no partitions or the lookup failed.
		QueuePartitionNotifier notifier = null;
		
		try {
			final DataDistributionPolicy policy = DataDistributionPolicy.get(m_distributionPolicy);
			
			for (String partName : policy.getPartitions()) {
				if (notifier == null) {
					notifier = new QueuePartitionNotifier(m_type, m_target);
				}
				
				_LOGGER.debug("installing notifier for partition {}", partName);
				final Partition partition = PartitionManager.getPartition(partName);
				
				partition.setNotifier(notifier);
			}
		} catch (HighAvailabilityException ex) {
			// Ignored; a missing notifier is reported below.
		}
		
		if (notifier == null) {
			_LOGGER.warn("No partitions found for {}", m_distributionPolicy);
		}
	}
	
	private String getTypeName(String pathName) {
		return "queue_type_" + pathName.replace(':', '_');
	}

	/**
	 * Formats a byte array for logging, so {0x41, 0x00} gives [length=2: 0x41 0x00: "A."].
	 */
	private static String hexDump(byte[] array) {
		final StringBuilder    sb = new StringBuilder();
		
		sb.append("[");
		sb.append("length=");
		sb.append(String.valueOf(array.length));
		sb.append(":");
		for (int i = 0; i < array.length; i++) {
			sb.append(String.format(" 0x%02x", array[i]));
		}
		sb.append(": \"");		
		for (int i = 0; i < array.length; i++) {
			// Only printable ASCII is shown as a character; bytes from 0x80 upward are negative as
			// Java bytes and print as '.'.
			if (array[i] >= 0x20 && array[i] < 0x7f) {
				sb.append((char)(array[i] & 0xff));
			} else {
				sb.append('.');
			}
		}
		sb.append("\"]");
		
		return sb.toString();
	}
	
	/**
	 * The purpose of this notifier is to cleanup the shadow managed type when
	 * the transaction has rolled back.
	 */
	private static final class Compensation extends TransactionNotifier {
		private final String m_name;
		
		public Compensation(String type) {
			m_name = type;
		}
		
		public void onRollback()
		{
			// Looks the type up by name and removes it, undoing createManagedType when its
			// transaction rolls back.
			TypeDescriptor td = TypeDescriptor.getType(m_name);
			
			assert td != null  : m_name;
			_LOGGER.debug("Removing type descriptor for {}", td.getName());
	        TypeDescriptor.removeType(td);
		}
	}
}
