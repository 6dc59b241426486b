/*
 * Starts one operator when the platform enables this node in the cluster and shuts it down when it
 * is disabled. One stored notifier exists per full path name under a unique key, and getOrCreate
 * finds it or creates it with the expected node count, then binds the current module. The started
 * flag turns repeated enable or disable calls into no-ops, and a null module makes both callbacks
 * ignore the event. A cluster with fewer active nodes than the expected count only logs a warning;
 * the operator is still started or stopped.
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
import com.tibco.ep.dtm.ha.notifiers.ClusterNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique key allows at most one cluster notifier per full path name.
 */
@Key(name = "ByName", fields = "fullPathName", unique = true)
class ClusterAwareClusterNotifier extends ClusterNotifier {
  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareClusterNotifier.class);

  private final String fullPathName;
  private final String operatorName;
  /**
   * True only after a restart succeeded and false again only after a shutdown succeeded; a failed
   * call leaves the flag as it was, so the next event tries again.
   */
  private boolean started = false;

  /**
   * The constructor does not set this; getOrCreate does. Callbacks treat null as nothing to act
   * on.
   */
  @ByReference
  private Module module;

  ClusterAwareClusterNotifier(
      @KeyField(fieldName = "fullPathName") final String fullPathName,
      @KeyField(fieldName = "operatorName") final String operatorName,
      @KeyField(fieldName = "clusterStartActiveNodes") final long clusterStartActiveNodes) {
    // The expected node count goes to the superclass; 1 is passed for single-node mode.
    super(clusterStartActiveNodes);
    this.fullPathName = fullPathName;
    this.operatorName = operatorName;
  }

  static ClusterAwareClusterNotifier getOrCreate(final Module module, final String operatorName,
      final long clusterStartActiveNodes) {
    final KeyManager<ClusterAwareClusterNotifier> km = new KeyManager<ClusterAwareClusterNotifier>();
    final KeyQuery<ClusterAwareClusterNotifier> kq = km.createKeyQuery(
        ClusterAwareClusterNotifier.class, "ByName");
    final KeyFieldValueList vl = new KeyFieldValueList();

    // The lookup matches on the path name alone; the node count and operator name are passed as
    // additional fields.
    vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
    kq.defineQuery(vl);
    final KeyFieldValueList additionalFields = new KeyFieldValueList();
    additionalFields.add("clusterStartActiveNodes", clusterStartActiveNodes);
    additionalFields.add("operatorName", operatorName);
    final ClusterAwareClusterNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK,
        additionalFields);
    // With no module bound yet, started is reset so the next enable restarts the operator.
    if (notifier.module == null) {
      notifier.started = false;
    }
    // The module is rebound every time, so later callbacks use the module of the latest build.
    notifier.module = module;
    return notifier;
  }

  @Override
  protected void enable() {
    if (this.module == null) {
      LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  "
          + "Ignoring enable()", this.operatorName);
      return;
    }
    if (!this.started) {
      this.waitModuleStarted();
      LOGGER.info("ClusterAwareClusterNotifier: starting operator {}.{} due to this node now active "
          + "in the cluster", this.module.getPath().toString(), this.operatorName);
      // A short count only warns: e.g. 1 active node against an expected 2 logs this message, and
      // the operator is restarted anyway.
      if (this.getActiveNodes().length < this.getProcessingNodeCount()) {
        LOGGER.warn("ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, "
            + "but expecting {} for operator {}.{}.  Will still be started.",
            Integer.valueOf(this.getActiveNodes().length),
            Long.valueOf(this.getProcessingNodeCount()), this.module.getPath().toString(),
            this.operatorName);
      }
      try {
        this.module.restartOperator(this.operatorName, false);
        // Marked started only when restartOperator returned without throwing.
        this.started = true;
      } catch (final StreamBaseException e2) {
        LOGGER.warn(e2.getMessage());
      }
    }
  }

  @Override
  protected void disable() {
    if (this.module == null) {
      LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  "
          + "Ignoring disable()", this.operatorName);
      return;
    }
    if (this.started) {
      this.waitModuleStarted();
      LOGGER.info("ClusterAwareClusterNotifier: stopping operator {}.{} due to this node not active "
          + "in the cluster", this.module.getPath().toString(), this.operatorName);

      // The same count check as in enable; here it only warns before the stop.
      if (this.getActiveNodes().length < this.getProcessingNodeCount()) {
        LOGGER.warn("ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, "
            + "but expecting {} for operator {}.{}.  Will still be stopped.",
            Integer.valueOf(this.getActiveNodes().length),
            Long.valueOf(this.getProcessingNodeCount()), 
            this.module.getPath().toString(), this.operatorName);
      }
      try {
        this.module.shutdownOperator(this.operatorName, false);
        // Cleared only on a shutdown that did not throw, so a failed stop is retried on the next
        // disable.
        this.started = false;
      } catch (final StreamBaseException e) {
        LOGGER.warn(e.getMessage());
      }
    }
  }

  /**
   * Start/stop may happen before the main module is started.  If it is not
   * started, wait.
   */
  private void waitModuleStarted() {
    /* Wait up to 2 seconds */
    for (long count = 0; count < 20 && !this.module.getMainModule().isStarted();
        count++) {
      try {
        // Polls up to 20 times at 100 ms, about 2 seconds, then goes on whether or not the main
        // module has started; an interrupt only ends that one sleep early.
        Thread.sleep(100);
      } catch (final InterruptedException e) {
      }
    }
  }

  @Override
  public String toString() {
    return "ClusterAwareClusterNotifier [fullPathName=" + this.fullPathName + ", operatorName="
        + this.operatorName + ", started=" + this.started + ", module=" + this.module + "]";
  }
}
