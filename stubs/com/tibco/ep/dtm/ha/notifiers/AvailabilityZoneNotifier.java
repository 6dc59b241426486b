// Stand-in for the host platform's com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNotifier (not served by any registry).
package com.tibco.ep.dtm.ha.notifiers;

/**
 * Told when this node joins or leaves an availability zone. A lone local node is in no zone and
 * never joins one, so the stand-in makes no calls.
 */
public abstract class AvailabilityZoneNotifier {
    private final String availabilityZoneName;

    protected AvailabilityZoneNotifier(String availabilityZoneName) {
        this.availabilityZoneName = availabilityZoneName;
    }

    protected abstract void join();

    protected abstract void leave();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of zone " + availabilityZoneName;
    }
}
