/*
 * Keeps one persistent notifier per operator path that starts the operator when its
 * high-availability partition becomes active on this node, and shuts it down when the partition is
 * active or unavailable elsewhere. getOrCreate finds or creates the notifier by its unique path
 * key and attaches the module. initialize and stateChange both lead to stopStart, which compares
 * the partition's state and active node with this node's name. The started flag records whether
 * this notifier last restarted or shut down the operator, and it keeps either action from
 * repeating.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.melnodor.sb.StreamBaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the PartitionNotifier 
 * to detect partition state changes and then stop or start the operator accordingly.
 * 
 */
@Key(
		name = "ByName",
		fields = "fullPathName",
		unique = true
)
class ClusterAwarePartitionNotifier extends PartitionNotifier {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwarePartitionNotifier.class);
	
	/**
	 * Read once when the class loads; stopStart compares it with the partition's active node to
	 * decide whether this node owns the partition.
	 */
	private static final String NODENAME = System.getProperty("com.kabira.platform.node.name");

    //The source path name of the operator
    private final String fullPathName;
    private final String operatorName;

    /**
     * Set true only after a successful restart and false only after a successful shutdown, so a
     * failed call leaves it unchanged and the next partition event tries again.
     */
    private boolean started = false;

    @ByReference
    private Module module;    //The module in which the operator is defined, this will be null until the first time the object is created in a new memory activation.

    ClusterAwarePartitionNotifier(@KeyField(fieldName="fullPathName")String fullPathName,
                                  @KeyField(fieldName="operatorName")String operatorName) {
        this.fullPathName = fullPathName;
        this.operatorName = operatorName;
    }

    static ClusterAwarePartitionNotifier getOrCreate(Module module,String operatorName) {
    	KeyManager<ClusterAwarePartitionNotifier> km = new KeyManager<ClusterAwarePartitionNotifier>();
		KeyQuery<ClusterAwarePartitionNotifier> kq = km.createKeyQuery(ClusterAwarePartitionNotifier.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
		kq.defineQuery(vl);
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("operatorName", operatorName);
		// Returns the existing notifier for this path under a write lock, or creates one from the
		// path key and the operator name in additionalFields.
		ClusterAwarePartitionNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
		// A null module means the object has not yet been attached in this memory activation, so
		// any earlier started value is cleared and the operator counts as stopped.
		if (notifier.module == null) {
			notifier.started = false;
		}
		notifier.module = module;
		return notifier;
    }

	/**
	 * Starts or stops the operator according to the current state of the given partition.
	 */
    void initialize(String partitionName) {
    	stopStart(partitionName);
    }

    protected void stateChange(Partition oldPartition, Partition newPartition) {
		if( module == null) {
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring stateChange()",operatorName);
			return;
		}
		LOGGER.debug("ClusterAwarePartitionNotifier: stateChange {}.{} {} {}",operatorName,module.getPath().toString(),
				newPartition.getName(),newPartition.getCurrentState());
		stopStart(newPartition.getName());
    }
	
    @Asynchronous
    @SuppressWarnings("deprecation")
	private void stopStart(String partitionName) {
        try {
            // The partition is looked up again by name, so the decision uses its current state; if
            // the name no longer resolves, the empty PartitionNotFound handler runs and nothing
            // changes.
            Partition newPartition = PartitionManager.getPartition(partitionName);
            // Example: partition ACTIVE with this node as active node and started false gives a
            // restart; ACTIVE or UNAVAILABLE on another node with started true gives a shutdown;
            // any other combination, including a repeat, does nothing.
            if((newPartition.getCurrentState() == Partition.State.ACTIVE) && 
            		(newPartition.getActiveNode().equals(NODENAME) && !started) ) {		
            	//the partition event could have occurred before the module startup, so wait for it
            	waitModuleStarted();
            	LOGGER.info("ClusterAwarePartitionNotifier: starting operator {}.{} due to partition {} active on this node",
            			module.getPath().toString(),operatorName,partitionName);
            	try {
            		module.restartOperator(operatorName, false);
            		started = true;
            	} catch(StreamBaseException e) {
            		LOGGER.warn(e.getMessage());
            	}
            } else if( ((newPartition.getCurrentState() == Partition.State.ACTIVE) ||
            		(newPartition.getCurrentState() == Partition.State.UNAVAILABLE))  &&
            		(!newPartition.getActiveNode().equals(NODENAME) && started) ) {	
            	waitModuleStarted();
            	LOGGER.info("ClusterAwarePartitionNotifier: stopping operator {}.{} due to partition {} not active on this node",
            			module.getPath().toString(),operatorName,partitionName);
            	try {
            		module.shutdownOperator(operatorName, false);
            		started = false;
            	} catch(StreamBaseException e) {
            		LOGGER.warn(e.getMessage());
            	}
            }
        } catch (PartitionNotFound pnf){
        }
    }
    
    private void waitModuleStarted() {
    	// Polls the main module every 100 ms, at most 20 times, so it waits about two seconds at
    	// most and then returns whether or not the module has started; an interrupt only cuts one
    	// sleep short.
    	for(long count = 0;count<20 && !module.getMainModule().isStarted();count++) {
    		try {
    			Thread.sleep(100);
    		} catch(InterruptedException e) {
    			//do nothing
    		}
    	}
    }
    
	@Override
	public String toString() {
		return "ClusterAwarePartitionNotifier [fullPathName=" + fullPathName
				+ ", operatorName=" + operatorName + ", started=" + started
				+ ", module=" + module + "]";
	}   
}
