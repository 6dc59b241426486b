/*
 * Starts one operator when this node joins an availability zone and shuts it down when the node
 * leaves it. The object is stored by the platform with a unique key on the full path name, so
 * getOrCreate returns the one stored notifier for that path, write-locked, or creates it, then
 * binds it to the current module. The started flag makes repeated join or leave events do nothing,
 * and a null module makes both callbacks ignore the event. Before acting, both callbacks wait a
 * short time for the main module to start.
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
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique key allows at most one notifier per full path name.
 */
@Key(name = "ByName", fields = "fullPathName", unique = true)
class ClusterAwareAvailabilityZoneNotifier extends AvailabilityZoneNotifier {
  private static final Logger LOGGER = 
      LoggerFactory.getLogger(ClusterAwareAvailabilityZoneNotifier.class);

  private final String fullPathName;
  private final String operatorName;
  private final String availabilityZoneName;
  /**
   * Set only after restartOperator succeeds and cleared only after shutdownOperator succeeds; when
   * a call fails the flag is left as it was, so the next event tries again.
   */
  private boolean started = false;

  /**
   * The constructor does not set this; getOrCreate assigns it. A null value makes join and leave
   * return at once.
   */
  @ByReference
  private Module module;

  ClusterAwareAvailabilityZoneNotifier(
      @KeyField(fieldName = "fullPathName") final String fullPathName, 
      @KeyField(fieldName = "operatorName") final String operatorName,
      @KeyField(fieldName = "availabilityZoneName") final String availabilityZoneName) {
    super(availabilityZoneName);
    this.fullPathName = fullPathName;
    this.availabilityZoneName = availabilityZoneName;
    this.operatorName = operatorName;
  }

  static ClusterAwareAvailabilityZoneNotifier getOrCreate(final Module module,
      final String operatorName, final String availabilityZoneName) {
    final KeyManager<ClusterAwareAvailabilityZoneNotifier> km =
        new KeyManager<>();
    final KeyQuery<ClusterAwareAvailabilityZoneNotifier> kq = km.createKeyQuery(
        ClusterAwareAvailabilityZoneNotifier.class, "ByName");
    final KeyFieldValueList vl = new KeyFieldValueList();

    // Only the path name is in the lookup; the zone and operator names go as additional fields
    // instead.
    vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
    kq.defineQuery(vl);
    final KeyFieldValueList additionalFields = new KeyFieldValueList();
    additionalFields.add("availabilityZoneName", availabilityZoneName);
    additionalFields.add("operatorName", operatorName);
    final ClusterAwareAvailabilityZoneNotifier notifier =
        kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
    // With no module bound yet, started is reset so the next join restarts the operator instead of
    // treating it as already running.
    if (notifier.module == null) {
      notifier.started = false;
    }
    // The module is rebound on every call, even when a stored notifier is found, so callbacks act
    // on the latest module.
    notifier.module = module;
    return notifier;
  }

  @Override
  protected void join() {
    if (this.module == null) {
      LOGGER.debug("Module has been removed for operator {} - likely due to "
          + "re-start.  Ignoring join()", 
          this.operatorName);
      return;
    }
    if (!this.started) {
      this.waitModuleStarted();
      LOGGER.info("ClusterAwareAvailabilityZoneNotifier: starting operator {}.{} due to this "
          + "node being part of availability zone {}", this.module.getPath().toString(), 
          this.operatorName, this.availabilityZoneName);
      try {
        this.module.restartOperator(this.operatorName, false);
        // Marked started only when the restart did not throw.
        this.started = true;
      } catch (final StreamBaseException e2) {
        LOGGER.warn(e2.getMessage());
      }
    }
  }

  @Override
  protected void leave() {
    if (this.module == null) {
      LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  "
          + "Ignoring leave()", this.operatorName);
      return;
    }
    if (this.started) {
      this.waitModuleStarted();
      LOGGER.info("ClusterAwareAvailabilityZoneNotifier: stopping operator {}.{} due to this node "
          + "not part of availability zone {}", this.module.getPath().toString(), 
          this.operatorName, this.availabilityZoneName);
      try {
        this.module.shutdownOperator(this.operatorName, false);
        // Cleared only after a shutdown that did not throw, so a failed stop is retried on the
        // next leave.
        this.started = false;
      } catch (final StreamBaseException e) {
        LOGGER.warn(e.getMessage());
      }
    }
  }

  /**
   * Leave/join may happen before the main module is started.  If it is not
   * started, wait.
   */
  private void waitModuleStarted() {
    /* Wait up to 2 seconds */
    for (long count = 0; count < 20 && !this.module.getMainModule().isStarted();
        count++) {
      try {
        // Polls at most 20 times at 100 ms, about 2 seconds, then carries on even if the main
        // module is still not started; an interrupt only cuts that sleep short.
        Thread.sleep(100);
      } catch (final InterruptedException e) {        
      }
    }    
  }

  @Override
  public String toString() {
    return "ClusterAwareAvailabilityZoneNotifier [fullPathName=" + this.fullPathName
        + ", operatorName=" + this.operatorName + ", availabilityZoneName="
        + this.availabilityZoneName + ", started=" + this.started + ", module=" + this.module
        + "]";
  }
}
