// Stand-in for the host platform's com.tibco.ep.dtm.ha.notifiers.ClusterNotifier (not served by any registry).
package com.tibco.ep.dtm.ha.notifiers;

/**
 * Told to enable work when this node is among the processing nodes of the cluster, and to
 * disable it when it no longer is. The lone local node is always active, so a new notifier is
 * enabled once.
 */
public abstract class ClusterNotifier {
    private final long processingNodeCount;

    protected ClusterNotifier(long processingNodeCount) {
        this.processingNodeCount = processingNodeCount;
        LocalNode.tell(this, this::enable);
    }

    protected abstract void enable();

    protected abstract void disable();

    /**
     * @return the active nodes of the cluster: this node, named by the property or else by its host
     */
    public String[] getActiveNodes() {
        String node = System.getProperty("com.kabira.platform.node.name");
        if (node == null) {
            try {
                node = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                node = "localhost";
            }
        }
        return new String[] { node };
    }

    public long getProcessingNodeCount() {
        return processingNodeCount;
    }
}
