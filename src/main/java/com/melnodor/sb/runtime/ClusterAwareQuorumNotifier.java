/*
 * Keeps one persistent notifier per operator path and availability zone; it restarts the operator
 * when the zone regains quorum and shuts the operator down when quorum is lost. getOrCreate finds
 * or creates the notifier by its two-field unique key and attaches the current module. activate
 * and preDeactivate are the callbacks that act on the operator, and both skip their work while no
 * module is attached. No flag tracks whether the operator is running, so each callback calls
 * restart or shutdown every time it fires.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the QuorumNotifier to detect state changes 
 * for quorum activation/deactivation and then stop 
 * or start the operator accordingly.
 * 
 */
@Key(
		name = "ByName",
		fields = {"fullPathName", "availabilityZoneName"},
		unique = true
)
class ClusterAwareQuorumNotifier extends QuorumNotifier {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareQuorumNotifier.class);

    //The source path name of the operator
    private final String fullPathName;
    private final String operatorName;
    private final String availabilityZoneName;
    @ByReference
    private Module module;    //The module in which the operator is defined, this will be null until the first time the object is created in a new memory activation.


    ClusterAwareQuorumNotifier(@KeyField(fieldName="fullPathName")String fullPathName,
                                  		@KeyField(fieldName="operatorName")String operatorName,
                                  		@KeyField(fieldName="availabilityZoneName")String availabilityZoneName) {
    	// The zone name is passed to the base class constructor as well as stored as this class's
    	// key field.
    	super(availabilityZoneName);
        this.fullPathName = fullPathName;
        this.operatorName = operatorName;
        this.availabilityZoneName = availabilityZoneName;
    }

    static ClusterAwareQuorumNotifier getOrCreate(Module module, String operatorName, String availabilityZoneName) {
    	KeyManager<ClusterAwareQuorumNotifier> km = new KeyManager<ClusterAwareQuorumNotifier>();
		KeyQuery<ClusterAwareQuorumNotifier> kq = km.createKeyQuery(ClusterAwareQuorumNotifier.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
		vl.add("availabilityZoneName", availabilityZoneName);
		kq.defineQuery(vl);
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("operatorName", operatorName);
		// Finds the notifier for this path and zone under a write lock, or creates it with
		// operatorName taken from additionalFields; the module is reattached on every call.
		ClusterAwareQuorumNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
		notifier.module = module;
		return notifier;
    }

    @Override
    public void activate() {
		if( module == null) {
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring activate()",operatorName);
			return;
		}
		waitModuleStarted();
		LOGGER.info("ClusterAwareQuorumNotifier: starting operator {}.{} due to quorum re-gained on availability zone {}",
    			module.getPath().toString(),operatorName,availabilityZoneName);
		try {
			// A failed restart is only logged as a warning, and the callback returns normally.
			module.restartOperator(operatorName, false);
		} catch(StreamBaseException e) {
			LOGGER.warn(e.getMessage());
		}
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public boolean preDeactivate(String reason) {
		if( module == null) {
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring unavailable()",operatorName);
			return false;
		}
		waitModuleStarted();
		LOGGER.info("ClusterAwareQuorumNotifier: stopping operator {}.{} due to quorum lost on availability zone {}",
    			module.getPath().toString(),operatorName,availabilityZoneName);
		try {
			module.shutdownOperator(operatorName, false);
		} catch(StreamBaseException e) {
			LOGGER.warn(e.getMessage());
		}
		return false;
    }
	
    @Override
    public void postDeactivate() {
    }
    
    private void waitModuleStarted() {
    	// Waits for the main module in 100 ms steps, at most 20 times, then continues whether or
    	// not it has started.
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
		return "ClusterAwareQuorumNotifier [fullPathName=" + fullPathName
				+ ", operatorName=" + operatorName + ", availabilityZoneName="
				+ availabilityZoneName + ", module=" + module + "]";
	}
}
