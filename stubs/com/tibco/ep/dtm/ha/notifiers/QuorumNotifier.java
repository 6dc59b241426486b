// Stand-in for the host platform's com.tibco.ep.dtm.ha.notifiers.QuorumNotifier (not served by any registry).
package com.tibco.ep.dtm.ha.notifiers;

/**
 * Told when an availability zone loses quorum (preDeactivate, postDeactivate) and regains it
 * (activate). The lone local node always has quorum, so a new notifier is activated.
 */
public abstract class QuorumNotifier {
    private final String availabilityZoneName;

    protected QuorumNotifier(String availabilityZoneName) {
        this.availabilityZoneName = availabilityZoneName;
        LocalNode.tell(this, this::activate);
    }

    public abstract void activate();

    public abstract boolean preDeactivate(String reason);

    public abstract void postDeactivate();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of zone " + availabilityZoneName;
    }
}
