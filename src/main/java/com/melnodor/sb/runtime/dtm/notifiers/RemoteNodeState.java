package com.melnodor.sb.runtime.dtm.notifiers;

/**
 * The state of a remote cluster node, as reported to the containers (and through their main
 * modules to the operators) when the node joins or leaves the cluster.
 */
public enum RemoteNodeState {
    /** The remote node is up and processing. */
    ACTIVE,
    /** The remote node went down or can no longer be reached. */
    UNAVAILABLE;
}
