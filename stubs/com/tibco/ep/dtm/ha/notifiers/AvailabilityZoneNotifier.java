// Stand-in for the host platform's com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNotifier (not served by any registry).
package com.tibco.ep.dtm.ha.notifiers;

/**
 * Told when this node joins or leaves an availability zone. The lone local node is in the zone
 * it is asked about, so a new notifier is told it joined.
 */
public abstract class AvailabilityZoneNotifier {
    private final String availabilityZoneName;

    protected AvailabilityZoneNotifier(String availabilityZoneName) {
        this.availabilityZoneName = availabilityZoneName;
        LocalNode.tell(this, this::join);
    }

    protected abstract void join();

    protected abstract void leave();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of zone " + availabilityZoneName;
    }
}
